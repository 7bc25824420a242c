package com.dalvato.service.rcs;

/**
 * Exception carrying a numeric error code next to the usual message and cause. NOT_FOUND is the
 * only code named here.
 */
public class RlsCallException extends Exception {

	/**
	 * Keep this constant so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8040703520546702320L;

	/**
	 * Server error 404: Not Found
	 */
	public static final int NOT_FOUND = 404;

	/**
	 * Error code.
	 */
	private int mErrCode;

	/**
	 * Constructor.
	 * 
	 * @param a_ErrCode Primary error code
	 */
	public RlsCallException(int a_ErrCode) {
		mErrCode = a_ErrCode;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_ErrCode Primary error code
	 * @param a_Throwable Root exception
	 */
	public RlsCallException(int a_ErrCode, Throwable a_Throwable) {
		super(a_Throwable);
		mErrCode = a_ErrCode;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_ErrCode Primary error code
	 * @param a_Message Error message
	 */
	public RlsCallException(int a_ErrCode, String a_Message) {
		super(a_Message);
		mErrCode = a_ErrCode;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_ErrCode Primary error code
	 * @param a_Message Error message
	 * @param a_Throwable Root exception
	 */
	public RlsCallException(int a_ErrCode, String a_Message, Throwable a_Throwable) {
		super(a_Message, a_Throwable);
		mErrCode = a_ErrCode;
	}

	/**
	 * Get error code.
	 * 
	 * @return Error code
	 */

	public int getErrorCode() {
		return mErrCode;
	}
}
