/* Stand-in for Integration Server's IData. */
package com.wm.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class IData {
	/**
	 * Keys are unique in this stub's map, unlike Integration Server's IData, which can hold
	 * duplicate keys.
	 */
	final Map<String, Object> values = new LinkedHashMap<>();

	public IDataCursor getCursor() {
		return new IDataCursor(values);
	}
}
