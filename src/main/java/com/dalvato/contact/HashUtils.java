package com.dalvato.contact;

/**
 * Utilities class to create hash address book
 * 
 */
public class HashUtils {

	/**
	 * Return an int combining an initial value int and a String value
	 * 
	 * @param a_Hashcode
	 *            current hashcode value
	 * @param a_Value
	 *            value to add to the hash
	 * @return a new hash
	 */
	public static int createHash(final int a_Hashcode, final String a_Value) {
		int hashcode = a_Hashcode;
		// -1 marks an empty hash: the first non-null string starts it with its own hashCode, and a
		// null string mixes in -1.
		if ((hashcode == -1) && (a_Value != null)) {
			hashcode = a_Value.hashCode();
		} else if (a_Value == null) {
			hashcode = HashUtils.combineHash(hashcode, -1);
		} else {
			hashcode = HashUtils.combineHash(hashcode, a_Value.hashCode());

		}
		return hashcode;
	}

	/**
	 * Combines the bytes of two ints into a hash
	 * 
	 * @param x
	 * @param y
	 * @return hash
	 */
	public static final int combineHash(final int x, final int y) {
		int rc = 0;
		for (int i = 7, z = x; i >= 0; i--) {
			if (i == 4) {
				z = y;
			}
			// The char cast keeps 16 bits while z shifts only 8, so neighbouring bytes overlap.
			// Four steps read x and four read y, and overflow wraps.
			rc = (rc * 21) + (char) (z);
			z >>>= 8;
		}
		return rc;
	}

}
