package com.dalvato.presence;

/**
 * Common fields of PEP items: sender profile id and timestamp.
 */
public interface IPEPItem {
	
	/**
	 * 
	 * @return the id of the source who sended the information
	 */
	public String getProfileId();
	
	/**
	 * 
	 * @return the date as timestamp in milliseconds
	 */
	public long getDate();
	

}
