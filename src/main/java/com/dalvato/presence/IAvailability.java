package com.dalvato.presence;

public interface IAvailability extends IPEPItem {
	
	/**
	 * The four states an availability item can hold, Offline included.
	 */
	public enum AvailabilityElement {
		Available,
		Busy,
		TryMe,
		Offline,
		
	} ;
	
	/**
	 * Get the current availability element
	 * @return
	 */
	public AvailabilityElement getAvailabilityElement();
	
	/**
	 * Set the availability
	 * @param availability
	 */
	public abstract void setAvailabilityElement(
			AvailabilityElement availability);
	
	
}
