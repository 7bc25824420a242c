/*
 * Lists the login and connection states a transport can report.
 */
package com.dalvato.presence;

public enum TransportLoginStatus {
	LOGGED_OUT,
	LOGGING_IN,
	LOGGED_IN,
	LOGGING_OUT,
	DISCONNECTED,
	RECONNECTING,
	CONNECTION_FAILED,
	STOPPING_STACK_ON_ERROR
}
