/*
 * Server host, port and service name handed to AbstractIMPManager.connect.
 */
package com.dalvato.presence;

public interface IConnectionConfiguration {
	
	public abstract String getHost();

	public abstract int getPort();
	
	public abstract String getServiceName();
	
	
}
