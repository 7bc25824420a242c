package org.jivesoftware.smack;

/**
 * Bridge to ConnectionConfiguration.isSendPresence(), package-private in Smack 3.1.0.
 */
public class ConnectionBridge {

	public static boolean isSendPresence(ConnectionConfiguration a_Config) {
		return a_Config.isSendPresence();
	}
}
