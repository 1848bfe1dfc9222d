/*
 * Gets, puts and lists the entries of IData documents by reflection. Each operation opens a cursor
 * on the document, passes it to a static IDataUtil call or steps through it, and destroys it
 * afterwards. The static reflectors for IDataUtil, IDataFactory and the IData type are built once
 * in the constructor, while the cursor calls use the cached no-argument reflectors of
 * HostExtractor. A failed reflective call is logged and yields null.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes webMethods IData documents (pipelines) through IDataUtil and IDataFactory. */
public class IDataExtractor extends HostExtractor {

	private static final Object[] NO_ARGS = {};

	private final IReflector get, put, create, idataClass;

	public IDataExtractor(WmInterceptor interceptor) {
		super(interceptor);
		get = builder().loadClass("com.wm.data.IDataUtil").invokeStaticMethod("get", true, "com.wm.data.IDataCursor", "java.lang.String").build();
		put = builder().loadClass("com.wm.data.IDataUtil").invokeStaticMethod("put", true, "com.wm.data.IDataCursor", "java.lang.String", "java.lang.Object").build();
		create = builder().loadClass("com.wm.data.IDataFactory").invokeStaticMethod("create", true).build();
		idataClass = builder().loadClass("com.wm.data.IData").build();
	}

	public Object getAttribute(Object idata, String key) {
		Object cursor = execute(methods("getCursor"), idata);
		// The chain first loads the class and then invokes the static method on it, so NO_ARGS
		// fills the loadClass step and the second array holds the cursor and key for
		// IDataUtil.get.
		Object value = execute(get, null, NO_ARGS, new Object[] {cursor, key});
		execute(methods("destroy"), cursor);
		return value;
	}

	public void putAttribute(Object idata, String key, Object value) {
		Object cursor = execute(methods("getCursor"), idata);
		execute(put, null, NO_ARGS, new Object[] {cursor, key, value});
		execute(methods("destroy"), cursor);
	}

	public Object create() {
		return execute(create, null);
	}

	/** the values of idata that are documents themselves */
	public List<Object> getDocuments(Object idata) {
		// The target is null, so the class is loaded through the thread's context class loader;
		// isInstance then picks out the nested documents.
		Class<?> documentClass = execute(idataClass, null);
		List<Object> documents = new ArrayList<Object>();
		Object cursor = execute(methods("getCursor"), idata);
		// Boolean.TRUE.equals ends the loop on false and also on null, which execute returns when
		// the reflective next call fails.
		while (Boolean.TRUE.equals(execute(methods("next"), cursor))) {
			Object value = execute(methods("getValue"), cursor);
			if (documentClass.isInstance(value))
				documents.add(value);
		}
		execute(methods("destroy"), cursor);
		return documents;
	}
}
