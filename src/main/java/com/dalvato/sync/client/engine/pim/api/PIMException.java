package com.dalvato.sync.client.engine.pim.api;

/**
 * A PIM list or item operation failed (JSR-75 shape).
 */
public class PIMException extends Exception {
	private static final long serialVersionUID = 1L;
	private int mReason;

	public PIMException(String a_Message) {
		super(a_Message);
	}

	public PIMException(String a_Message, int a_Reason) {
		super(a_Message);
		mReason = a_Reason;
	}

	public int getReason() {
		return mReason;
	}
}
