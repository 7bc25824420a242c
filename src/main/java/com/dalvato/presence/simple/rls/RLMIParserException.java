/*
 * Checked exception that parsePidf and the PIDF readers declare, with the usual message and cause
 * constructors.
 */
package com.dalvato.presence.simple.rls;

public class RLMIParserException extends Exception {

	private static final long serialVersionUID = 4812264917192190830L;

	public RLMIParserException() {
	}

	public RLMIParserException(String detailMessage) {
		super(detailMessage);
	}

	public RLMIParserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
