/* Stand-in for the AppDynamics Java agent's handler behind agent-api's metric and event publishers. */
package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NoOpInvocationHandler implements InvocationHandler {
	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}
}
