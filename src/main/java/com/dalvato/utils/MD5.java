package com.dalvato.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte buffer, computed when built.
 */
public class MD5 {

	private byte[] mDigest;

	/**
	 * Computes the MD5 digest of a_Data.
	 *
	 * @param a_Data the bytes to digest
	 */
	public MD5(byte[] a_Data) {
		try {
			mDigest = MessageDigest.getInstance("MD5").digest(a_Data);
		} catch (NoSuchAlgorithmException e) {
			mDigest = null;
		}
	}

	/** @return the 16 digest bytes */
	public byte[] getDigest() {
		return mDigest;
	}
}
