/* Stand-in for Integration Server's ServiceStatus. */
package com.wm.app.b2b.server;

public class ServiceStatus {
	private final boolean topService;
	private final int status;
	private final Throwable thrownException;

	public ServiceStatus(boolean topService, int status, Throwable thrownException) {
		this.topService = topService;
		this.status = status;
		this.thrownException = thrownException;
	}

	public boolean isTopService() {
		return topService;
	}

	public int getStatus() {
		return status;
	}

	public Throwable getThrownException() {
		return thrownException;
	}
}
