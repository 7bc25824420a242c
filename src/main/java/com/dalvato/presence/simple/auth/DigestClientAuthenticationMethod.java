package com.dalvato.presence.simple.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the response of a SIP digest challenge (RFC 2617, MD5, with or without qop=auth).
 */
public class DigestClientAuthenticationMethod {

	private String mRealm;
	private String mUserName;
	private String mUri;
	private String mNonce;
	private String mPassword;
	private String mMethod;
	private String mCNonce;
	private String mAlgorithm;
	private String mNonceCount;
	private String mQop;

	public void initialize(String a_Realm, String a_UserName, String a_Uri, String a_Nonce,
			String a_Password, String a_Method, String a_CNonce, String a_Algorithm) {
		mRealm = a_Realm;
		mUserName = a_UserName;
		mUri = a_Uri;
		mNonce = a_Nonce;
		mPassword = a_Password;
		mMethod = a_Method;
		mCNonce = a_CNonce;
		mAlgorithm = a_Algorithm;
	}

	public void initializeExtra(String a_NonceCount, String a_Qop) {
		mNonceCount = a_NonceCount;
		mQop = a_Qop;
	}

	/**
	 * @return the hex MD5 response: H(H(A1):nonce[:nc:cnonce:qop]:H(A2))
	 */
	public String generateResponse() {
		String ha1 = md5(mUserName + ":" + mRealm + ":" + mPassword);
		String ha2 = md5(mMethod + ":" + mUri);
		if (mQop != null && mQop.length() > 0) {
			return md5(ha1 + ":" + mNonce + ":" + mNonceCount + ":" + mCNonce + ":" + mQop + ":" + ha2);
		}
		return md5(ha1 + ":" + mNonce + ":" + ha2);
	}

	private String md5(String a_Text) {
		try {
			MessageDigest md = MessageDigest.getInstance(mAlgorithm == null ? "MD5" : mAlgorithm);
			byte[] digest = md.digest(a_Text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
