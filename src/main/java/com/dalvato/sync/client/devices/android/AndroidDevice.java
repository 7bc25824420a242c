package com.dalvato.sync.client.devices.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.ITransportParams;

/**
 * The Android phone as the sync engine sees it: its identity (IMEI, model, platform), and the
 * vCard names of the contact fields, attributes and components.
 */
public class AndroidDevice implements IDevice {
	private static final String TAG = "AndroidDevice - ";

	/** JSR-75 list type of contacts, as given to getFields */
	public static final int CONTACT_LIST = 1;

	private Context mContext;
	private String mProduct;
	private boolean mWhiteMark;

	public AndroidDevice(Context a_Context, String a_Product, boolean a_WhiteMark) {
		mContext = a_Context;
		mProduct = a_Product;
		mWhiteMark = a_WhiteMark;
	}

	public String getOEM() {
		return Build.MANUFACTURER;
	}

	public String getFullModelName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** @return the IMEI, or the Android id where the phone gives none */
	public String getImei() {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			imei = (tm == null) ? null : tm.getDeviceId();
		} catch (SecurityException e) {
			imei = null;
		}
		if (imei == null || imei.length() == 0) {
			imei = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getSoftwareManufacturer() {
		return "Android";
	}

	public String getSoftwareVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceKey() {
		return Build.MANUFACTURER + "/" + Build.MODEL;
	}

	public String getPlateformName() {
		return "Android";
	}

	public int getPlatform() {
		return PLATFORM_UNKNOWN;
	}

	public int getMan() {
		return MANUFACTURER_UNKNOWN;
	}

	public String[] getPhotoFileExtensions() {
		return new String[] { "jpg", "jpeg", "png", "gif" };
	}

	public String[] getVideoFileExtensions() {
		return new String[] { "3gp", "mp4" };
	}

	public String[] getAudioFileExtensions() {
		return new String[] { "mp3", "amr", "aac" };
	}

	public String getPhotoPathOnPhone() {
		return null;
	}

	public String getVideoPathOnPhone() {
		return null;
	}

	public String getAudioPathOnPhone() {
		return null;
	}

	public String getPhotoPathOnMemoryCard() {
		return "/sdcard/DCIM";
	}

	public String getVideoPathOnMemoryCard() {
		return "/sdcard/DCIM";
	}

	public String getAudioPathOnMemoryCard() {
		return "/sdcard/Music";
	}

	public String getRestorePhotoPathOnMemoryCard() {
		return "/sdcard/DCIM";
	}

	public String getRestoreVideoPathOnMemoryCard() {
		return "/sdcard/DCIM";
	}

	public String getRestorePhotoPathOnPhone() {
		return null;
	}

	public String getRestoreVideoPathOnPhone() {
		return null;
	}

	public String getEventDatabaseName(int a_DatabaseTypeId, String[] a_Databases) {
		return (a_Databases == null || a_Databases.length == 0) ? null : a_Databases[0];
	}

	public String getModel() {
		return Build.MODEL;
	}

	public int getDefaultFileDatabaseType() {
		return 0;
	}

	public int getDefaultEventDatabaseType() {
		return 0;
	}

	public int getDefaultContactDatabaseType() {
		return 0;
	}

	public int getDefaultTaskDatabaseType() {
		return 0;
	}

	public String getDefaultEventDatabaseName(String[] a_Databases) {
		return getEventDatabaseName(0, a_Databases);
	}

	public int getEventDatabaseTypeByName(String a_DatabaseName, String[] a_Databases) {
		return 0;
	}

	public String[] getSupportedEventDatabases(String[] a_Databases) {
		return a_Databases;
	}

	/**
	 * Fills the vCard 2.1 names of the contact fields the list supports.
	 */
	public void getFields(PIMList a_List, BFields a_Fields, int a_Type) {
		if (a_Type != CONTACT_LIST) {
			return;
		}
		a_Fields.addField(Contact.FORMATTED_NAME, "FN");
		a_Fields.addField(Contact.NAME, "N");
		a_Fields.setComponents(Contact.NAME, new String[] { "FAMILY", "GIVEN", "OTHER", "PREFIX", "SUFFIX" });
		a_Fields.addField(Contact.ADDR, "ADR");
		a_Fields.setComponents(Contact.ADDR, new String[] { "POBOX", "EXTRA", "STREET", "LOCALITY", "REGION", "POSTALCODE",
				"COUNTRY" });
		a_Fields.addAttributes(Contact.ADDR, Contact.ATTR_HOME, "HOME");
		a_Fields.addAttributes(Contact.ADDR, Contact.ATTR_WORK, "WORK");
		a_Fields.addAttributes(Contact.ADDR, Contact.ATTR_OTHER, "POSTAL");
		a_Fields.addField(Contact.BIRTHDAY, "BDAY");
		a_Fields.addField(Contact.EMAIL, "EMAIL");
		a_Fields.addAttributes(Contact.EMAIL, Contact.ATTR_HOME, "HOME");
		a_Fields.addAttributes(Contact.EMAIL, Contact.ATTR_WORK, "WORK");
		a_Fields.addAttributes(Contact.EMAIL, Contact.ATTR_OTHER, "INTERNET");
		a_Fields.addAttributes(Contact.EMAIL, Contact.ATTR_MOBILE, "CELL");
		a_Fields.addField(Contact.NICKNAME, "NICKNAME");
		a_Fields.addField(Contact.NOTE, "NOTE");
		a_Fields.addField(Contact.ORG, "ORG");
		a_Fields.addField(Contact.TITLE, "TITLE");
		a_Fields.addField(Contact.URL, "URL");
		a_Fields.addField(Contact.REVISION, "REV");
		a_Fields.addField(Contact.TEL, "TEL");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_HOME, "HOME");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_MOBILE, "CELL");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_WORK, "WORK");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_FAX, "FAX");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_HOME | Contact.ATTR_FAX, "HOME;FAX");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_WORK | Contact.ATTR_FAX, "WORK;FAX");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_PAGER, "PAGER");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_OTHER, "VOICE");
		a_Fields.addAttributes(Contact.TEL, Contact.ATTR_AUTO, "CAR");
	}

	public int getScreenWidth() {
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}

	public int getMaxFileSizeForResizing() {
		return 0;
	}

	public int getFeaturePack() {
		return 0;
	}

	public boolean isApplicationCompliant() {
		return true;
	}

	public boolean supportSprite() {
		return false;
	}

	public boolean isRoaming() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm != null) && tm.isNetworkRoaming();
	}

	public boolean useMediaLocator() {
		return false;
	}

	public boolean supportMinimize() {
		return false;
	}

	public boolean supportContactsOnSim() {
		return false;
	}

	public boolean supportTransparentPixels() {
		return true;
	}

	public boolean isPlayerSupportJpeg() {
		return true;
	}

	public int getSupportedDatabases() {
		return 0;
	}

	public boolean supportsSnapshot() {
		return false;
	}

	public boolean supportsVideoPreview() {
		return false;
	}

	public boolean supportsWmaApi() {
		return false;
	}

	public boolean supportsPimApi() {
		return true;
	}

	public int getSoftKeyLeft() {
		return 0;
	}

	public int getSoftKeyMiddle() {
		return 0;
	}

	public int getSoftKeyRight() {
		return 0;
	}

	public boolean isSoftKey(int a_KeyName) {
		return false;
	}

	public boolean supportsCamera() {
		return true;
	}

	public TDeviceInfo getSystemInfo() {
		TDeviceInfo info = new TDeviceInfo();
		info.VERSION_RELEASE = Build.VERSION.RELEASE;
		info.VERSION_SDK = Integer.toString(Build.VERSION.SDK_INT);
		info.VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;
		info.ID = Build.ID;
		info.DEVICE = Build.DEVICE;
		info.BOARD = Build.BOARD;
		info.MANUFACTURER = Build.MANUFACTURER;
		info.FINGERPRINT = Build.FINGERPRINT;
		info.MODEL = Build.MODEL;
		info.PRODUCT = Build.PRODUCT;
		info.HOST = Build.HOST;
		info.TEL_DEVICE_ID = getImei();
		info.TEL_SOFTWARE_VERSION = Build.VERSION.RELEASE;
		return info;
	}

	/** @return the URL unchanged: the device adds no parameters */
	public String addUrlParameters(String a_Url, ITransportParams a_TransParams) {
		return a_Url;
	}

	public boolean supportsMultipleEventDatabase() {
		return false;
	}

	public int getAdvWidth() {
		return 0;
	}

	public int getAdvHeight() {
		return 0;
	}

	public int getIconWidth() {
		return 0;
	}

	public int getIconHeight() {
		return 0;
	}

	public void setIconSize(int a_Width, int a_Height) {
	}

	public boolean isAuthorizedPermission(int a_PermissionId) {
		return true;
	}

	public boolean supportsApplicationLaunchOnPhoneStartup() {
		return true;
	}

	public boolean supportsRoamingProperty() {
		return true;
	}

	/** @return true under an emulator or a host (the build fingerprint says so) */
	public boolean isEmulator() {
		return Build.FINGERPRINT == null || Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("robolectric")
				|| "robolectric".equals(Build.DEVICE);
	}

	public boolean supportsOnlyGmtTime() {
		return false;
	}

	public boolean supportsOnlyLocalTime() {
		return false;
	}
}
