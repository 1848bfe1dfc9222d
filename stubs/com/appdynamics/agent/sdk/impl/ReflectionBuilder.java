/*
 * Stand-in for the AppDynamics Java agent's reflection toolbox: a chain of plain Java reflection operations, each on
 * what the one before gave (the target for the first), the i-th params array going to the i-th operation.
 */
package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionBuilder implements IReflectionBuilder, IReflector {

	interface Operation {
		Object apply(ClassLoader loader, Object current, Object[] args) throws Exception;
	}

	private final List<Operation> operations = new ArrayList<>();

	public IReflectionBuilder loadClass(String className) {
		operations.add((loader, current, args) -> Class.forName(className, true, loader));
		return this;
	}

	public IReflectionBuilder invokeStaticMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
		operations.add((loader, current, args) -> method((Class<?>) current, methodName, loader, paramTypes).invoke(null, args));
		return this;
	}

	public IReflectionBuilder invokeInstanceMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
		operations.add((loader, current, args) -> method(current.getClass(), methodName, loader, paramTypes).invoke(current, args));
		return this;
	}

	private static Method method(Class<?> type, String name, ClassLoader loader, String[] paramTypes) throws Exception {
		Class<?>[] params = new Class<?>[paramTypes.length];
		for (int i = 0; i < params.length; i++)
			params[i] = Class.forName(paramTypes[i], false, loader);
		return type.getMethod(name, params);
	}

	public IReflector build() {
		return this;
	}

	@SuppressWarnings("unchecked")
	public <E> E execute(ClassLoader loader, Object target, Object[]... params) throws ReflectorException {
		Object current = target;
		try {
			for (int i = 0; i < operations.size(); i++)
				current = operations.get(i).apply(loader, current, i < params.length ? params[i] : null);
		} catch (Exception e) {
			throw new ReflectorException(e);
		}
		return (E) current;
	}

	// not used by the plug-in
	public IReflectionBuilder createObject(String className, String... paramTypes) { return null; }
	/**
	 * Returns null and adds no operation, unlike the iSDK builder, whose methods add a step to the
	 * chain for further calls.
	 */
	public IReflectionBuilder accessFieldValue(String fieldName, boolean searchSuperClass) { return null; }
	/**
	 * Returns null without running any operation, unlike the iSDK reflector.
	 */
	public <E> E execute(ClassLoader loader, Object target, OperationParams params) { return null; }
}
