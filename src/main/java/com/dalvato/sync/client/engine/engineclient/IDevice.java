package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.ITransportParams;

/**
 * PLATFORM_ codes use 0 to 10 and the RIM block uses 50 to 54, which leaves 11 to 49 unused.
 */
public interface IDevice
{
	/**
	 * MANUFACTURER_ codes 0 to 3 overlap the PLATFORM_ codes numerically; MANUFACTURER_S60 and
	 * PLATFORM_SE_JP5 are both 2. A value is only meaningful against constants of its own group.
	 */
	int MANUFACTURER_UNKNOWN = 0;

	int MANUFACTURER_S40 = 1;

	int MANUFACTURER_S60 = 2;

	int MANUFACTURER_SE = 3;

	/**
	 * PLATFORM_UNKNOWN is 0, the same as MANUFACTURER_UNKNOWN and the default of an int field.
	 */
	int PLATFORM_UNKNOWN = 0;

	int PLATFORM_MOTOROLA = 1;

	int PLATFORM_SE_JP5 = 2;

	int PLATFORM_SE_JP6 = 3;

	int PLATFORM_SE_JP7 = 4;

	int PLATFORM_S40_V20 = 5;

	int PLATFORM_S40_V30 = 6;

	int PLATFORM_S40_V50 = 7;

	int PLATFORM_S60_V20 = 8;

	int PLATFORM_S60_V30 = 9;

	/**
	 * SE_JP8 is 10, not 5: the SE JP versions run 2, 3, 4, 10. A test such as platform >=
	 * PLATFORM_SE_JP7 therefore also matches the S40 and S60 codes 5 to 9, so compare against each
	 * constant instead.
	 */
	int PLATFORM_SE_JP8 = 10;

    /** RIM PLATFORM VERSION */
    int PLATFORM_RIM       = 50;

    /** RIM PLATFORM VERSION */
    int PLATFORM_RIM_V45   = 51;

    /** RIM PLATFORM VERSION */
    int PLATFORM_RIM_V46   = 52;

    /** RIM PLATFORM VERSION */
    int PLATFORM_RIM_V50   = 53;

    /**
     * The RIM codes 50 to 54 are contiguous, so 50 <= platform <= 54 covers PLATFORM_RIM and every
     * RIM version.
     */
    int PLATFORM_RIM_V60   = 54;

	String getOEM();

	String getFullModelName();

	String getImei();

	String getManufacturer();

	String getSoftwareManufacturer();

	String getSoftwareVersion();

	String getDeviceKey();

	String getPlateformName();

	/**
	 * Retrieve the platform ID for the connected device.
	 * 
	 * @return
	 */
	int getPlatform();

	int getMan();

	String[] getPhotoFileExtensions();

	String[] getVideoFileExtensions();

	String[] getAudioFileExtensions();

	String getPhotoPathOnPhone();

	String getVideoPathOnPhone();

	String getAudioPathOnPhone();

	String getPhotoPathOnMemoryCard();

	String getVideoPathOnMemoryCard();

	String getAudioPathOnMemoryCard();

	String getRestorePhotoPathOnMemoryCard();

	String getRestoreVideoPathOnMemoryCard();

	String getRestorePhotoPathOnPhone();

	String getRestoreVideoPathOnPhone();

	/**
	 * 
	 * @param databaseTypeId
	 * @return
	 */
	String getEventDatabaseName(int databaseTypeId, String[] databases);

	String getModel();

	int getDefaultFileDatabaseType();

	int getDefaultEventDatabaseType();

	int getDefaultContactDatabaseType();

	int getDefaultTaskDatabaseType();

	String getDefaultEventDatabaseName(String[] databases);

	/**
	 * 
	 * @param databaseName
	 * @return
	 */
	int getEventDatabaseTypeByName(String databaseName, String[] databases);

	String[] getSupportedEventDatabases(String[] databases);

	void getFields(PIMList list, BFields fields, int type);

	int getScreenWidth();

	int getScreenHeight();

	int getMaxFileSizeForResizing();

	int getFeaturePack();

	boolean isApplicationCompliant();

	boolean supportSprite();

	boolean isRoaming();

	boolean useMediaLocator();

	boolean supportMinimize();

	boolean supportContactsOnSim();

	boolean supportTransparentPixels();

	boolean isPlayerSupportJpeg();

	int getSupportedDatabases();

	boolean supportsSnapshot();

	boolean supportsVideoPreview();

	boolean supportsWmaApi();

	boolean supportsPimApi();

	int getSoftKeyLeft();

	int getSoftKeyMiddle();

	int getSoftKeyRight();

	/**
	 * 
	 * @param keyName
	 * @return
	 */
	boolean isSoftKey(int keyName);

	boolean supportsCamera();

	TDeviceInfo getSystemInfo();

	/**
	 * 
	 * @param url
	 * @return
	 */
	String addUrlParameters(String url, ITransportParams transParams);

	boolean supportsMultipleEventDatabase();

	int getAdvWidth();

	int getAdvHeight();

	int getIconWidth();

	int getIconHeight();

	/**
	 * 
	 * @param a_Width
	 * @param a_Height
	 */
	void setIconSize(int a_Width, int a_Height);

	/**
	 * Check if a particular permission is authorized in config file.
	 * 
	 * @param permissionId
	 * @return True if the permission is authorized.
	 */
	boolean isAuthorizedPermission(int permissionId);

	/**
	 * Specify if the application can be launched on phone startup.
	 * 
	 * @return
	 */
	boolean supportsApplicationLaunchOnPhoneStartup();

	/**
	 * Specify if we should use the 'roaming' information provided by the device
	 * or not.
	 * 
	 * @return
	 */
	boolean supportsRoamingProperty();

	/**
	 * Is the connected device an Emulator
	 * 
	 * @return
	 */
    boolean isEmulator();

    /**
     * Specify in device stay in local time or convert time to GMT
     * 
     * @return
     * true device expects GMT
     * false device expects local time
     */
    boolean supportsOnlyGmtTime();

    /**
     * Specify in device stay in GMT time or convert time to local
     * 
     * @return
     * true device expects local time
     * false device expects GMT
     */
    boolean supportsOnlyLocalTime();
}
