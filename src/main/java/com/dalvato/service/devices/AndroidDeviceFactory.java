package com.dalvato.service.devices;

import android.content.Context;

/**
 * Creates the IAndroidDevice of the phone: the HTC Sense device on HTC phones, else the default device.
 */
public class AndroidDeviceFactory {
	public static IAndroidDevice createDevice(final Context a_Context) {
		if ("htc".equals(BAndroidDevice.getDeviceManufacturer())) {
			return new BHtcSenseDevice();
		}
		return new BDefaultDevice();
	}

	/**
	 * A device with no quirks: birthdays as yyyy-MM-dd, every field, no read-only account, one camera.
	 */
	private static class BDefaultDevice extends BAndroidDevice implements IAndroidDevice {
		public String birthdayToDeviceFormat(final long a_Time) {
			return birthdayToDateFormat(a_Time);
		}

		public long birthdayFromDeviceFormat(final String a_Birthday) {
			return birthdayFromDateTimeFormat(a_Birthday);
		}

		public boolean supportField(final int a_Field) {
			return true;
		}

		public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType) {
			return false;
		}

		public int getNumberOfCameras() {
			return 1;
		}

		public boolean reverseFormattedName() {
			return false;
		}
	}
}
