package com.dalvato.sync.client.devices;

import android.content.Context;

import com.dalvato.sync.client.devices.android.AndroidDevice;
import com.dalvato.sync.client.engine.engineclient.IDevice;

/**
 * This class implements a Factory which is responsible of device creation.
 *
 */
public class DeviceFactory
{
	/**device implementation*/
	private static IDevice _device = null;

	/**
	 * Create the device implementation once and return it.
	 * @param a_Context The Context of the Application or anything relative to it
	 * @param a_ProductName The current type of device
	 * @param a_WhiteMark <ul>
	 *                        <li>true if WhiteMark is available</li>
	 *                        <li>false otherwise</li>
	 *                    </ul>
	 * @return The device instance
	 */
	public static IDevice createInstance(Object a_Context, String a_ProductName, boolean a_WhiteMark )
	{
		// Only the first call builds the device, and later calls return it unchanged, ignoring
		// their arguments. a_Context must be an android Context, or the cast throws
		// ClassCastException.
		if(_device == null)
		{
            _device = new AndroidDevice((Context)a_Context,a_ProductName,a_WhiteMark);
		}
		return _device;
	}

	/**
	 * Get the device implementation.<br>
	 * This method must be called after {@link #createInstance(Object a_Context, String a_ProductName, boolean a_WhiteMark)}
	 * method.
	 *
	 * @return The device implementation.
	 * @see #createInstance(Object a_Context, String a_ProductName, boolean a_WhiteMark)
	 *
	 */
	public static IDevice getInstance()
	{
		// Returns null until createInstance has run.
		return _device;
	}
}
