/* Stand-in for Integration Server's HTTPDispatch. */
package com.wm.app.b2b.server;

import java.util.Map;

public class HTTPDispatch {
	private final String requestUrl;
	private final Map<String, String> requestHeaders;

	public HTTPDispatch(String requestUrl, Map<String, String> requestHeaders) {
		this.requestUrl = requestUrl;
		this.requestHeaders = requestHeaders;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}
}
