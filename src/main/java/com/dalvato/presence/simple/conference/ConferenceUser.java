/*
 * Holds one conference participant as parsed from a user element: its endpoint entity, which is
 * the participant's key in ConferenceInfo, its endpoint status, compared when detecting changes,
 * and its display text.
 */
package com.dalvato.presence.simple.conference;

public class ConferenceUser 
{
	private String endpointEntity;
	private String endpointStatus;
	private String displayName;
	
	public String getEndpointEntity() {
		return endpointEntity;
	}

	public String getEndpointStatus() {
		return endpointStatus;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setEndpointEntity(String endpointEntity) {
		this.endpointEntity = endpointEntity;
	}

	public void setEndpointStatus(String status) {
		this.endpointStatus = status;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
