package com.dalvato.socialnetwork.client;

/**
 * Represents active session information: session key, secret and logged user uid.
 */
public final class Session {
	public final String sessionKey;
	public final String secret;
	public final String loggedUserUid;
	
	// ====================================================================================================================================
	// public methods (APIs)
	
	public Session(final String sessionKey, final String secret, final String loggedUserUid) {
		this.sessionKey = sessionKey;
		this.secret = secret;
		this.loggedUserUid = loggedUserUid;
	}

	/** @return the session encoded into String format, fields separated by '|'. */
	public String encode() {
		// A field that contains '|' does not survive decode(). A null field is encoded as "null".
		return sessionKey+"|"+secret+"|"+loggedUserUid;
	}
	
	public static Session decode(final String str) {
		// Expects the output of encode(). Fewer than three tokens throws
		// ArrayIndexOutOfBoundsException. For example, "k|s|" gives two tokens because split drops
		// trailing empty strings.
		final String[] tokenized = str.split("\\|");
		return new Session(tokenized[0], tokenized[1], tokenized[2]);
	}
	
	@Override
	public String toString() {
		return "Session [sessionKey="+ sessionKey +", secret="+ secret +", loggedUserUid="+ loggedUserUid +"]";
	}
	
}
