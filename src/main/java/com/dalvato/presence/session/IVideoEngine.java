/*
 * Declares a video engine driven by remote SDP descriptions, with start, stop and a per-contact
 * session document.
 */
package com.dalvato.presence.session;

import javax2.sdp.SessionDescription;

public interface IVideoEngine {
	public void init(SessionDescription remoteSDP);
	public void update(SessionDescription remoteSDP);
	public void start();
	public void stop();
	public String getSessionDocument(String contact);
}
