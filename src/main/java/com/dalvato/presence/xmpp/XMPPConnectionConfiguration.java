package com.dalvato.presence.xmpp;

import com.dalvato.presence.IConnectionConfiguration;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * Xmpp specific configuration
 */
public class XMPPConnectionConfiguration implements
		IConnectionConfiguration {

	/**
	 * The getters delegate to the smack object on every call, so later changes to it are visible
	 * here.
	 */
	private ConnectionConfiguration smackConf;

	/**
	 * Wraps the smack configuration object
	 * @param smackConf
	 */
	public XMPPConnectionConfiguration(ConnectionConfiguration smackConf) {
		this.smackConf = smackConf;
	}

	@Override
	public String getHost() {
		return smackConf.getHost();
	}

	@Override
	public int getPort() {
		return smackConf.getPort();
	}

	@Override
	public String getServiceName() {
		return smackConf.getServiceName();
	}

	/**
	 * Smack conf object is returned to be used by smack
	 * @return the smack configuration
	 */
	public ConnectionConfiguration getSmackConf() {
		return smackConf;
	}
}
