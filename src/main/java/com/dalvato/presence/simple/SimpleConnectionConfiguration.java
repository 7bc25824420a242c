package com.dalvato.presence.simple;

import com.dalvato.presence.IConnectionConfiguration;

/**
 * Where the SIP client connects: the outbound proxy host and port, and the SIP domain (service
 * name).
 */
public class SimpleConnectionConfiguration implements IConnectionConfiguration {

	private final String mHost;
	private final String mPort;
	private final String mServiceName;

	public SimpleConnectionConfiguration(String a_Host, String a_Port, String a_ServiceName) {
		mHost = a_Host;
		mPort = a_Port;
		mServiceName = a_ServiceName;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return Integer.parseInt(mPort.trim());
	}

	public String getServiceName() {
		return mServiceName;
	}
}
