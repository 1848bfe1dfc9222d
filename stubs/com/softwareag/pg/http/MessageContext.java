/* Stand-in for API Gateway's message context, as MediatorHttpHandler.processContext gets it. */
package com.softwareag.pg.http;

import java.util.Map;

public class MessageContext {
	private final String apiName;
	private final Map<String, String> requestHeaders;

	public MessageContext(String apiName, Map<String, String> requestHeaders) {
		this.apiName = apiName;
		this.requestHeaders = requestHeaders;
	}

	public String getAPIName() {
		return apiName;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}
}
