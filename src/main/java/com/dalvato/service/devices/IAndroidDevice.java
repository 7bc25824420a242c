package com.dalvato.service.devices;

/**
 * What differs between devices: the birthday format, the fields and accounts that can be written, the cameras.
 */
public interface IAndroidDevice {
	String birthdayToDeviceFormat(final long a_Time);

	long birthdayFromDeviceFormat(final String a_Birthday);

	boolean supportField(final int a_Field);

	boolean isContactAccountTypeReadOnly(final String a_ContactAccountType);

	int getNumberOfCameras();

	boolean reverseFormattedName();

	boolean supportCameraDisplayOrientation();
}
