/*
 * Pairs an availability element with the profile id and publish time held by OnItem. Unlike the
 * activity text in OnActivity, the element can be replaced after construction.
 */
package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IAvailability;

public class OnAvailability extends OnItem implements IAvailability {

	private AvailabilityElement availability;
	
	public OnAvailability(String profileId, long lastTimePublished, AvailabilityElement availability) {
		super(profileId, lastTimePublished);
		this.availability = availability;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.presence.IAvailability#getAvailabilityElement()
	 */
	public AvailabilityElement getAvailabilityElement() {
		return this.availability;
	}
	
	/**
	 * Only the element changes; the profile id and date keep their constructor values.
	 */
	public void setAvailabilityElement(AvailabilityElement aElem) {
		this.availability = aElem;
	}
}
