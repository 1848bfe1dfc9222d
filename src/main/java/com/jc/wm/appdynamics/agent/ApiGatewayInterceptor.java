/*
 * Starts and ends agent business transactions around gateway request processing. initializeRules
 * registers a single intercepted method. onMethodBegin reads the API name and any correlation
 * header from the call's second argument. It starts a transaction only when the thread has no real
 * one, and returns that transaction as state. onMethodEnd ends the transaction only when the state
 * holds a real one, so a call that found an outer transaction already active leaves it alone.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.APIContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiGatewayInterceptor extends WmInterceptor {

	/**
	 * The class and method names must match the instrumented runtime exactly, or the rule never
	 * matches and no transaction is started.
	 */
	private final static String API_INTERCEPT_CLASS = "com.softwareag.pg.http.MediatorHttpHandler";
	private final static String API_CALL_METHOD = "processContext";

	private APIContextExtractor _apiContextExtractor;
	

	public ApiGatewayInterceptor() {
		getLogger().debug("ApiGatewayInterceptor interceptor initiated");
		_apiContextExtractor = new APIContextExtractor (this);
	}

	@Override
	public List<Rule> initializeRules() {
		final List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_CALL_METHOD));
		return rules;
	}


	@Override
	public Object onMethodBegin (Object invokedObject, String className, String methodName, Object[] params) {
		// The second argument is treated as the message context; an intercepted call with fewer
		// than two arguments would throw ArrayIndexOutOfBoundsException here.
		Object messageContext = params[1];
		String apiName = _apiContextExtractor.getAPIName(messageContext);
		Transaction t = AppdynamicsAgent.getTransaction();
		// A NoOpTransaction is treated the same as no transaction, so the gateway becomes the
		// entry point only when nothing real is active on this thread.
		if (t==null||t instanceof NoOpTransaction) {
			String correlationId = fetchCorrelationId(messageContext);
			// The correlation header, or null when it is absent, is handed to startTransaction so
			// an upstream transaction can be continued.
			t = AppdynamicsAgent.startTransaction(apiName, correlationId, "POJO", true);
			if (correlationId!=null)
				getLogger().debug("**JC** - continuing transaction for API "+apiName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId()+", correlation "+correlationId);
			else
				getLogger().debug("**JC** - Started new transaction for API "+apiName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
		else {
			getLogger().debug("**JC** - Ignored new transaction for "+apiName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
			// Null state tells onMethodEnd not to end the outer transaction, since this call did
			// not start it.
			return null;
		}
		return t;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {
		Transaction t = (Transaction) state;
		if (t!=null&&!(t instanceof NoOpTransaction)) {
			Object messageContext = params[1];
			String apiName = _apiContextExtractor.getAPIName(messageContext);
			getLogger().debug("**JC** - Ended transaction for API "+apiName+", "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
			t.end();
		}
	}


	private String fetchCorrelationId(Object context) {
		Map<String,String> headers = _apiContextExtractor.getRequestHeaders(context);
		if (headers!=null) {
			// A missing header yields null, which the caller passes on as no correlation.
			return headers.get("singularityheader");
		}
		return null;
	}



}
