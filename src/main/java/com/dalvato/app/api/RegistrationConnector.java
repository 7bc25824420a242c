package com.dalvato.app.api;

/**
 * Error codes returned by getError. A field that is never set reads 0, which equals ERROR_NONE.
 */
public class RegistrationConnector {
	public final static int ERROR_USER_ALREADY_EXIST = 1;
	public static final int ERROR_NONE = 0;
	private String _xmlResult;
    private String _xmlErrorMessage;
    private int _Error;

    private static final String TAG = "RegistrationConnector ";


	/**
	 * Get error of registration server
	 * @return details of error 
	 */
	public int getError() {
		return _Error;
	}


	/**
	 * Get the XML string returned by server
	 * @return the understood content of the result 
	 */
	public String getResult(){
		return _xmlResult;
	}


	/**
	 * Get the XML string returned by the error server
	 * @return the understood content of the error return by the server 
	 */
	public String getErrorMessage() {
		return _xmlErrorMessage;
	}
	
}
