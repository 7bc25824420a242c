/*
 * Callback through which RTCP events of any subtype are delivered.
 */
package com.dalvato.rtcp;

public interface RtcpEventListener {

	void receiveRtcpEvent(RtcpEvent a_RtcpEvent);
}
