/*
 * Pulls service details from the argument array of an intercepted call, where args[1] is the
 * service and args[3] its status. It also reads audit ids from the thread's current InvokeState,
 * the URL and headers of an HTTP dispatch, and the session of a circuit breaker thread. Every read
 * goes through HostExtractor.execute, so a failed call gives null. getStatus turns that null into
 * 0, and isTopLevelService turns it into false.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;

import java.util.Map;

/** Reads AuditLogManager.process(chain, BaseService, IData pipeline, ServiceStatus), InvokeState, HTTPDispatch and threads. */
public class ServiceDataExtractor extends HostExtractor {

	private final IReflector currentInvokeState;

	public ServiceDataExtractor(WmInterceptor interceptor) {
		super(interceptor);
		currentInvokeState = builder().loadClass("com.wm.app.b2b.server.InvokeState").invokeStaticMethod("getCurrentState", true).build();
	}

	public String getServiceName(Object[] args) {
		// Two chained calls are made: getNSName on the service, then getFullName on the NSName it
		// returns, giving for example demo.orders:submit.
		return execute(methods("getNSName", "getFullName"), args[1]);
	}

	public boolean isTopLevelService(Object[] args) {
		return Boolean.TRUE.equals(execute(methods("isTopService"), args[3]));
	}

	public String getPackageName(Object[] args) {
		return execute(methods("getPackageName"), args[1]);
	}

	public int getStatus(Object[] args) {
		Integer status = execute(methods("getStatus"), args[3]);
		// Unboxing a null Integer would throw, so a missing status becomes 0.
		return status!=null ? status : 0;
	}

	public Throwable getThrownException(Object[] args) {
		return execute(methods("getThrownException"), args[3]);
	}

	public String getCustomContextId() {
		return getFromInvokeState("getCustomAuditContextID");
	}

	public String getStageId() {
		return getFromInvokeState("getStageID");
	}

	public String getTenantId() {
		return getFromInvokeState("getTenantID");
	}

	private String getFromInvokeState(String methodName) {
		// The static getCurrentState call runs first, and its result is the target of the named
		// getter.
		return execute(methods(methodName), execute(currentInvokeState, null));
	}

	/** a trigger's first argument: the NSName of its service */
	public String getServiceNameForTrigger(Object serviceName) {
		return execute(methods("getFullName"), serviceName);
	}

	public String getRequestUrl(Object httpDispatch) {
		return execute(methods("getRequestUrl"), httpDispatch);
	}

	public Map<String,String> getRequestHeaders(Object httpDispatch) {
		return execute(methods("getRequestHeaders"), httpDispatch);
	}

	public Object getSessionFromCircuitBreakerThread(Object thread) {
		return execute(methods("getSession"), thread);
	}
}
