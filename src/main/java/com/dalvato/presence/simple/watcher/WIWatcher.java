/*
 * Plain value object for one watcher entry. WIParser fills its protected fields from the watcher
 * element's attributes and text, and the getters return them unchanged.
 */
package com.dalvato.presence.simple.watcher;

public class WIWatcher implements IWIWatcher {
	protected String uri, 
					id, 
					status, 
					event,
					displayName;
	/**
	 * Both stay 0 when the element lacks the expiration or duration-subscribed attribute, so a
	 * value of 0 cannot be told apart from an absent one.
	 */
	protected int expirationSec,
				  durationSubscribedSec;

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getEvent() {
		return event;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public int getExpirationSec() {
		return expirationSec;
	}

	@Override
	public int getDurationSubscribedSec() {
		return durationSubscribedSec;
	}
	/**
	 * Debug string of every field, each followed by a comma, the last one included.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(300);
		buf.append("id:").append(id).append(',');
		buf.append("uri:").append(uri).append(',');
		buf.append("status:").append(status).append(',');
		buf.append("event:").append(event).append(',');
		buf.append("displayName:").append(displayName).append(',');
		buf.append("expirationSec:").append(expirationSec).append(',');
		buf.append("durationSubscribedSec:").append(durationSubscribedSec).append(',');
		return buf.toString();
	}
}
