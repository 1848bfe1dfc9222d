/*
 * Base for the interceptors, adding helpers to the iSDK generic interceptor. It builds one rule
 * per class and method, and starts HTTP or custom exit calls on the current transaction, stashing
 * them under the current thread. It also copies service details into the transaction's collected
 * data for snapshots and analytics, skipping null values.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class WmInterceptor extends AGenericInterceptor {

	protected final Set<DataScope> dataScopes = EnumSet.of(DataScope.SNAPSHOTS, DataScope.ANALYTICS);

	protected Rule ruleForClassAndMethod(String className, String methodName) {
		return new Rule.Builder(className).methodMatchString(methodName).build();
	}

	/** the exit calls start on the running transaction and are stashed on the current thread */
	protected ExitCall startExitCall(String url) {
		// An HTTP exit call uses the URL both as its only property and as its display name.
		return startExitCall(Collections.singletonMap("URL", url), url, ExitTypes.HTTP);
	}

	protected ExitCall startExitCall(Map<String,String> properties, String name) {
		return startExitCall(properties, name, ExitTypes.CUSTOM);
	}

	private ExitCall startExitCall(Map<String,String> properties, String name, String exitType) {
		ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(properties, name, exitType, false);
		// Stashing under the current thread lets a later call on the same thread find this exit
		// call through fetchExitCall(Thread.currentThread()).
		exitCall.stash(Thread.currentThread());
		return exitCall;
	}

	/** "submit" for "demo.orders:submit" */
	protected String omitPath(String serviceName) {
		// With no colon, lastIndexOf gives -1, so the whole name is kept; a null name throws.
		return serviceName.substring(serviceName.lastIndexOf(':') + 1);
	}

	protected void populateTransactionData(Transaction t, String briefName, String serviceName, String customContextId, String packageName, String stageId, String tenantId) {
		collectData(t, "BRIEF_NAME", briefName);
		collectData(t, "SERVICE_NAME", serviceName);
		collectData(t, "CUSTOM_CONTEXT_ID", customContextId);
		collectData(t, "PACKAGE_NAME", packageName);
		collectData(t, "STAGE_ID", stageId);
		collectData(t, "TENANT_ID", tenantId);
	}

	private void collectData(Transaction t, String key, String value) {
		// Null values are dropped, so a service without, for example, a tenant id has no TENANT_ID
		// entry, which the failing-service test expects.
		if (value!=null)
			t.collectData(key, value, dataScopes);
	}
}
