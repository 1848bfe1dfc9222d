/* Stand-in for Integration Server's CircuitBreakerThread. */
package com.softwareag.is.circuitbreaker;

public class CircuitBreakerThread {
	private final Object session;

	public CircuitBreakerThread(Object session) {
		this.session = session;
	}

	public Object getSession() {
		return session;
	}
}
