/*
 * Holds one contact's activity text, alongside the profile id and publish time that OnItem keeps,
 * and exposes the text through the IActivity getter.
 */
package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IActivity;

public class OnActivity extends OnItem implements IActivity {
	
	private String activity;
	
	/**
	 * @param profileId
	 * @param lastTimePublished
	 * @param activity
	 */
	public OnActivity(String profileId, long lastTimePublished, String activity) {
		super(profileId, lastTimePublished);
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.presence.IActivity#getActivity()
	 */
	public String getActivity() {
		return this.activity;
	}
	
}
