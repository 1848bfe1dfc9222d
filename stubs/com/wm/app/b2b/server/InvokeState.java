/* Stand-in for Integration Server's InvokeState. */
package com.wm.app.b2b.server;

public class InvokeState {
	private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(() -> new InvokeState(null, null, null));
	private final String customAuditContextID, stageID, tenantID;

	public InvokeState(String customAuditContextID, String stageID, String tenantID) {
		this.customAuditContextID = customAuditContextID;
		this.stageID = stageID;
		this.tenantID = tenantID;
	}

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		CURRENT.set(state);
	}

	public String getCustomAuditContextID() {
		return customAuditContextID;
	}

	public String getStageID() {
		return stageID;
	}

	public String getTenantID() {
		return tenantID;
	}
}
