/*
 * Mutable holder of device description strings, each starting as an empty string so an unset value
 * is never null.
 */
package com.dalvato.sync.client.engine.engineclient;

public class TDeviceInfo 
{
	public String VERSION_RELEASE = "";
	public String VERSION_SDK = "";
	public String VERSION_INCREMENTAL = "";
	public String ID = "";
	public String DEVICE = "";
	public String BOARD = "";
	public String MANUFACTURER = "";
	public String FINGERPRINT = "";
	public String MODEL = "";
	public String PRODUCT = "";
	public String HOST = "";
	public String TEL_DEVICE_ID = "";
	public String TEL_SOFTWARE_VERSION = "";

}
