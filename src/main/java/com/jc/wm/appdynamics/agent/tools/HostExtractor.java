package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reaches webMethods objects, which live in the server's class loader, through the iSDK reflection toolbox. */
abstract class HostExtractor {

	protected final WmInterceptor interceptor;
	/**
	 * Keyed by the dot-joined method names, so each chain is built once and then shared across
	 * threads.
	 */
	private final Map<String,IReflector> reflectors = new ConcurrentHashMap<String,IReflector>();

	HostExtractor(WmInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	protected IReflectionBuilder builder() {
		return interceptor.getNewReflectionBuilder();
	}

	/** calls these methods without arguments, each on what the one before gave */
	protected IReflector methods(String... methodNames) {
		return reflectors.computeIfAbsent(String.join(".", methodNames), key -> {
			IReflectionBuilder builder = builder();
			for (String methodName : methodNames)
				builder.invokeInstanceMethod(methodName, true);
			return builder.build();
		});
	}

	/** target is null for static calls; the i-th params go to the i-th operation */
	protected <E> E execute(IReflector reflector, Object target, Object[]... params) {
		// The target's own loader reaches webMethods classes; for JDK types it is null, the
		// bootstrap loader. Static calls use the thread's context loader.
		ClassLoader loader = target!=null ? target.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader();
		try {
			return reflector.execute(loader, target, params);
		} catch (ReflectorException e) {
			// Failures are only logged and give null, so every caller must accept null.
			interceptor.getLogger().error("**JC** - reflection failed on "+target, e);
			return null;
		}
	}
}
