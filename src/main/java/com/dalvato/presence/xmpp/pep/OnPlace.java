package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IPlace;
import com.dalvato.presence.OnPlaceBean;

/**
 * Place of a profile. The profile id and the publish date are held by OnItem.
 */
public class OnPlace extends OnItem implements IPlace {

	private OnPlaceBean placeBean;

	/**
	 * @param profileId
	 * @param lastTimePublished
	 * @param placeBean
	 */
	public OnPlace(String profileId, long lastTimePublished, OnPlaceBean placeBean) {
		super(profileId, lastTimePublished);
		this.placeBean = placeBean;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.presence.IPlace#getPlaceBean()
	 */
	public OnPlaceBean getPlaceBean() {
		return this.placeBean;
	}

}
