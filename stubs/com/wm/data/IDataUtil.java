/* Stand-in for Integration Server's IDataUtil. */
package com.wm.data;

public class IDataUtil {
	public static Object get(IDataCursor cursor, String key) {
		return cursor.values.get(key);
	}

	public static void put(IDataCursor cursor, String key, Object value) {
		cursor.values.put(key, value);
	}
}
