/*
 * Reads the URL of an outbound HTTP context and sets request headers on it by reflection; a failed
 * call is logged, and getUrl then gives null.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;

/** Reads and writes the outbound request of a com.wm.net.HttpContext. */
public class HttpContextExtractor extends HostExtractor {

	private final IReflector setRequestHeader;

	public HttpContextExtractor(WmInterceptor interceptor) {
		super(interceptor);
		// This reflector is built once here because methods() only builds no-argument calls; the
		// two String types select the setRequestHeader(String, String) overload.
		setRequestHeader = builder().invokeInstanceMethod("setRequestHeader", true, "java.lang.String", "java.lang.String").build();
	}

	public String getUrl(Object httpContext) {
		return execute(methods("getUrl"), httpContext);
	}

	public void setRequestHeader(Object httpContext, String name, String value) {
		execute(setRequestHeader, httpContext, new Object[] {name, value});
	}
}
