/*
 * Checked exception for the presence layer, built with no message, with a description, or with a
 * description plus a cause.
 */
package com.dalvato.presence;

@SuppressWarnings("serial")
public class IMPException extends Exception {

	public IMPException(String description)
	{
		super(description);
	}

	public IMPException(String description, Exception e)
	{
		super(description, e);
	}
	
	public IMPException() {
	}

}
