package com.dalvato.socialnetwork.client;

import java.util.HashMap;

/**
 * The context of the client. Basically a HashMap.
 */
public class SocialNetworkClientContext {
	
	/**
	 * Not synchronized. Null keys and values are allowed, and put returns the previous value or
	 * null.
	 */
	private final HashMap<Object, Object> mHashMap = new HashMap<Object, Object>();

	/** @see HashMap#put(Object, Object) */
	public Object put(final Object key, final Object value) {
		return mHashMap.put(key, value);
	}

	/** @see HashMap#get(Object) */
	public Object get(final Object key) {
		return mHashMap.get(key);
	}

}
