package com.dalvato.presence.session;

import com.dalvato.presence.IMPException;

/**
 * Error of a SIP session (chat or video) that carries the SIP status code to answer the peer with.
 */
@SuppressWarnings("serial")
public class IMPSessionException extends IMPException {

	/**
	 * SIP response codes a session error can be answered with.
	 */
	public enum SipResponseCode {
		TRYING(100), RINGING(180), OK(200), BAD_REQUEST(400), PROXY_AUTHENTICATION_REQUIRED(407),
		REQUEST_TIMEOUT(408), BUSY_HERE(486), SESSION_NOT_ACCEPTABLE(488),
		SERVER_INTERNAL_ERROR(500), DECLINE(603);

		private final int mValue;

		SipResponseCode(int a_Value) {
			mValue = a_Value;
		}

		public int getValue() {
			return mValue;
		}
	}

	private final SipResponseCode mCode;

	public IMPSessionException(SipResponseCode a_Code, String a_Description) {
		super(a_Description);
		mCode = a_Code;
	}

	public IMPSessionException(SipResponseCode a_Code, String a_Description, Exception a_Cause) {
		super(a_Description, a_Cause);
		mCode = a_Code;
	}

	public int getCodeAsInt() {
		return mCode.getValue();
	}
}
