/*
 * Contact store keyed by string: adds contacts with a full name, updates their icon, activity,
 * place and availability, and reports the local user name and resource.
 */
package com.dalvato.presence;

public interface IContactManager {
	
	public void addContact (String key, String fullname);
	
	public void updateIcon (String key, IICon icon);
	
	public void updateActivity(String key, IActivity activity);
	
	public void updatePlace (String key, IPlace place);
	
	public void updateAvailability (String key, IAvailability availability);
	
	public boolean contactExists (String key);
	
	public String getFullname(String key);
	
	public String getUserName();
	
	public String getResource();
}
