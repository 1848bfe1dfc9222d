/*
 * Reads the API name and the request headers from an API Gateway message context through
 * no-argument getters called by reflection, giving null when a call fails.
 */
package com.jc.wm.appdynamics.agent.tools;

import java.util.Map;

/** Reads the API Gateway message context that MediatorHttpHandler.processContext handles. */
public class APIContextExtractor extends HostExtractor {

	public APIContextExtractor(WmInterceptor interceptor) {
		super(interceptor);
	}

	public String getAPIName(Object messageContext) {
		return execute(methods("getAPIName"), messageContext);
	}

	public Map<String,String> getRequestHeaders(Object messageContext) {
		return execute(methods("getRequestHeaders"), messageContext);
	}
}
