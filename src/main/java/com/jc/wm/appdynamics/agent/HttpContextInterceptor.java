/*
 * Turns outbound HTTP calls made through the intercepted client class into agent exit calls and
 * carries correlation to the remote side. Five rules cover get, post, put, delete and patch on
 * that class. onMethodBegin starts an exit call only when the thread has a real transaction and no
 * exit call yet. It writes the correlation header onto the outgoing request and returns the
 * transaction as state. onMethodEnd ends the thread's current exit call only when that state is
 * non-null, so a call skipped at begin never ends an exit call opened elsewhere.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.HttpContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

public class HttpContextInterceptor extends WmInterceptor {


	private final static String HTTP_INTERCEPT_CLASS  = "com.wm.net.HttpContext";

	private final static String HTTP_GET_METHOD = "get";
	private final static String HTTP_POST_METHOD = "post";
	private final static String HTTP_PUT_METHOD = "put";
	private final static String HTTP_DELETE_METHOD = "delete";
	private final static String HTTP_PATCH_METHOD = "patch";
	
	/**
	 * Reads the URL from the intercepted object and writes request headers onto it.
	 */
	private HttpContextExtractor _httpExtractor;


	public HttpContextInterceptor() {
		getLogger().debug("HttpContextInterceptor interceptor initiated");
		_httpExtractor = new HttpContextExtractor (this);
	}


	@Override
	public List<Rule> initializeRules() {
		final List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_GET_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_POST_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PUT_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_DELETE_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PATCH_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin (Object objectIntercepted, String className,String methodName, Object[] params) {
		Transaction t = AppdynamicsAgent.getTransaction();
		// Without a real transaction there is nothing to attach an exit call to, so the method
		// returns null and the end hook does nothing.
		if (t!=null&&!(t instanceof NoOpTransaction)) {
			
			// check if an exit call is already in place in this thread
			ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
			// A non-null exit call can be one that ServiceInterceptor already opened for
			// pub.client:http, and starting a second would record the same request twice.
			if (exitCall==null) {
				getLogger().debug("**JC** - starting exit call from HttpContext "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
				String url = _httpExtractor.getUrl(objectIntercepted);
				exitCall = startExitCall(url);
				// The header has to be set before the intercepted method sends the request, which
				// is why this happens at method begin and not at end.
				_httpExtractor.setRequestHeader(objectIntercepted, "singularityheader", exitCall.getCorrelationHeader());
				// Non-null state is the only signal onMethodEnd uses to decide that this call
				// opened an exit call.
				return t;
			}
			else {
				getLogger().debug("**JC** - ignoring HttpContext for exit, already initiated "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
			}
		}
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {
		// The exit call is looked up on the thread again because the state carries only the
		// transaction, not the exit call.
		ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
		if (state!=null && exitCall!=null && !(exitCall instanceof NoOpExitCall)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			getLogger().debug("**JC** - END exit call from HttpContext for transaction "+t.getUniqueIdentifier()+", "+Thread.currentThread().getId());
			exitCall.end();
		}
	}

	
}
