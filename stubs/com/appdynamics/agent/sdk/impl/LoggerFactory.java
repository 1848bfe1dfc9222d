/*
 * Stand-in for the AppDynamics Java agent's SDK runtime: loggers printing to standard output, and the reflection
 * toolbox, registered when the first plug-in asks for its logger, so before any interceptor uses it.
 */
package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;

public class LoggerFactory {

	public static LoggerFactory getInstance() {
		ReflectorFactory.initialize(ReflectionBuilder.class);
		return new LoggerFactory();
	}

	public ISDKLogger getNewLogger(String name) {
		String source = name.substring(name.lastIndexOf('.') + 1);
		// Unlike the agent's loggers, these print only debug and error.
		return new NoOpLogger() {
			public void debug(String message) {
				System.out.println("DEBUG " + source + " " + message);
			}

			public void error(String message, Throwable cause) {
				System.out.println("ERROR " + source + " " + message + ": " + cause);
			}
		};
	}
}
