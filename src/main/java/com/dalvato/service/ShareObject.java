package com.dalvato.service;

/**
 * An object a service component shares with the components created after it, under a name.
 */
public class ShareObject {
	private final String mName;

	private final Object mShareObject;

	public ShareObject(final String a_Name, final Object a_ShareObject) {
		mName = a_Name;
		mShareObject = a_ShareObject;
	}

	public String getName() {
		return mName;
	}

	public Object getShareObject() {
		return mShareObject;
	}
}
