/* Stand-in for Integration Server's HttpContext. */
package com.wm.net;

import java.util.HashMap;
import java.util.Map;

public class HttpContext {
	private final String url;
	private final Map<String, String> requestHeaders = new HashMap<>();

	public HttpContext(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public String getRequestHeader(String name) {
		return requestHeaders.get(name);
	}
}
