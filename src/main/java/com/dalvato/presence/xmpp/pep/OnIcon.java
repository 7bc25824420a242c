package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IICon;

/**
 * Icon of a profile, held either as a base64 image or as a hash and uri. Fields not set by the
 * chosen constructor stay null.
 */
public class OnIcon extends OnItem implements IICon {
	
	private String base64Image;
	private String hash;
	private String uri;

	/**
	 * Constructor using the base64 img string
	 * @param profileId
	 * @param lastTimePublished
	 */
	public OnIcon(String profileId, long lastTimePublished, String base64Image) {
		super(profileId, lastTimePublished);
		this.base64Image = base64Image;
	}
	
	/**
	 * Constructor using hash and uri
	 * @param profileId
	 * @param lastTimePublished
	 */
	public OnIcon(String profileId, long lastTimePublished, String hash, String uri) {
		super(profileId, lastTimePublished);
		this.hash = hash;
		this.uri = uri;
	}

	public String getHash() {
		return this.hash;
	}

	public String getUri() {
		return this.uri;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.presence.IICon#getBase64Image()
	 */
	public String getBase64Image() {
		return this.base64Image;
	}
	
}
