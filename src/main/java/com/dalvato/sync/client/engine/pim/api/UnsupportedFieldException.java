package com.dalvato.sync.client.engine.pim.api;

/**
 * A field the list does not support was used (JSR-75 shape).
 */
public class UnsupportedFieldException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedFieldException(String a_Message) {
		super(a_Message);
	}
}
