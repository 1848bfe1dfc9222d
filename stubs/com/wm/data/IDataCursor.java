/* Stand-in for Integration Server's IDataCursor. */
package com.wm.data;

import java.util.Iterator;
import java.util.Map;

public class IDataCursor {
	Map<String, Object> values;
	private Iterator<Object> iterator;
	private Object value;

	IDataCursor(Map<String, Object> values) {
		this.values = values;
		iterator = values.values().iterator();
	}

	/**
	 * Adding a key after this cursor is made makes this step throw
	 * ConcurrentModificationException, unlike Integration Server's cursor.
	 */
	public boolean next() {
		if (!iterator.hasNext())
			return false;
		value = iterator.next();
		return true;
	}

	public Object getValue() {
		return value;
	}

	public void destroy() {
		values = null;
		iterator = null;
	}
}
