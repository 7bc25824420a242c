package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.ITransportParams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class holds the synchronization settings.
 * 
 * <p>The BSyncInfos class contains all the synchronization settings including
 * the default values and the minimum values. It stores also the server URL and
 * some general parameters such as the synchronization buffer max size, the
 * application language...</p>
 * 
 * @see AppSyncConfig
 */
public class BSyncInfos extends BPersistentObject {
  public static final String HTTP_PREFIX = "http://"; //$NON-NLS-1$
  public static final String HTTPS_PREFIX = "https://"; //$NON-NLS-1$

  public static final String RESTORE = "restore"; //$NON-NLS-1$
  public static final String BACKUP = "backup"; //$NON-NLS-1$

  private static final String OBJECT_ID = "syncinfos"; //$NON-NLS-1$

  /** 
   * Definition of the start synchronization mode.
   * - {@value #START_SYNC_SAN} Server Alert Notification.
   * - {@value #START_SYNC_SCHEDULE} Synchronization scheduled.
   * - {@value #START_SYNC_MANUAL} Manual synchronization.
   * - {@value #START_SYNC_CLIENT_ALERT} Client Alert.
   */
  public static final int START_SYNC_UNDEFINED = 0;
  /** Server Alert Notification. */
  public static final int START_SYNC_SAN = 1;
  /** Synchronization scheduled. */
  public static final int START_SYNC_SCHEDULE = 2;
  /** Manual synchronization. */
  public static final int START_SYNC_MANUAL = 3;
  /** Client Alert. */
  public static final int START_SYNC_CLIENT_ALERT = 4;

  private String _clientId;
  private int _databasesSynced;
  private int _databasesForAutoLaunch = 0;
  /**
   * Starts at 0 (START_SYNC_UNDEFINED), which getStartSyncModeAsString reports as "unknown".
   */
  private int _startSyncMode;
  private BLastSyncInfos _lastSyncInfos;
  private boolean _firstSync;
  private String _xVoxKey;
  private String _jsessionId;
  private long _jsessionIdDate;
  private String _authToken;

  private BUserInfos _userInfos;
  private AppSyncConfig _applicationConfig;
  private String _url; // URL to use for the next sync (3G/EDGE)
  private String _lastUrl;
  private String _lastLogin = ""; //$NON-NLS-1$
  private String _newVersion = ""; //$NON-NLS-1$
  private Object _context;
  private String _urlParameters;
  private boolean _sequential;
  private String _syncType;

  private ITransportParams mTransportParams;
  private String _urlWifi; // URL to use for the next sync (Wifi)
  private String _lastUrlWifi;
  private String _networkType;
  /**
   * Stays false until setNetworkType is called, so the URL and message size default to the 3G
   * values.
   */
  private boolean mWifi;

  /**
   * These two fields, like _databasesForAutoLaunch, are not written to the stream record, so they
   * last only as long as this instance.
   */
  private int _databasesPushed;
  private int _databasesSupported;

  /**
   * Constructor.
   */
  public BSyncInfos(BUserInfos a_UserInfos, AppSyncConfig a_ApplicationConfig,
      Object a_Context) throws IOException {
    super(a_UserInfos.getParameter());
    _context = a_Context;
    _userInfos = a_UserInfos;
    _applicationConfig = a_ApplicationConfig;
    // Order matters here. getClientId reads _userInfos, so _userInfos must be assigned first, and
    // the prefix must be set before load so the stored record is looked up under it. On a real
    // device without an IMEI this throws IOException and construction fails.
    setObjectIdCustomPrefix(getClientId());
    load();
    // This is called after load, so if loading read a client id, the user infos use that value
    // rather than the one used for this object's prefix.
    _userInfos.setObjectIdCustomPrefix(getClientId());

    // The last sync infos are loaded separately with the same parameter; readInfosFromInputStream
    // does not touch them.
    _lastSyncInfos = new BLastSyncInfos(a_UserInfos.getParameter());
    _lastSyncInfos.load();
  }

  /**
   * Adds a database.
   */
  public void addDatabase(String a_ServerName, int a_DbId, int a_nSyncTask,
      Object a_ConnectorParam, TUids[] a_Uids) {
    _lastSyncInfos.addDatabase(a_ServerName, a_DbId, a_nSyncTask,
        a_ConnectorParam, a_Uids);
  }

  /**
   * Reset the synchronization infos.
   */
  public void reset() {
    _lastSyncInfos.freeDataBases();
  }

  /**
   * Read from a stream the synchronization infos.
   *
   * @param a_DataInputStream Stream to read.
   */
  public void readInfosFromInputStream(DataInputStream a_DataInputStream)
      throws IOException {

    if (AppConfig.DEBUG) {
      BSyncDBLogger.debug("Settings sync loaded");
    }
    // Set BSyncInfos variables
    _url = a_DataInputStream.readUTF();
    _lastUrl = a_DataInputStream.readUTF();
    _databasesSynced = a_DataInputStream.readInt();
    _clientId = a_DataInputStream.readUTF();
    _lastLogin = a_DataInputStream.readUTF();
    _newVersion = a_DataInputStream.readUTF();
    _jsessionId = a_DataInputStream.readUTF();
    _jsessionIdDate = a_DataInputStream.readLong();
    // The last four fields may be missing from a shorter record. If any of them fails to read, the
    // token and both Wifi URLs fall back to empty strings, and _firstSync keeps whatever value it
    // already holds. The getters later turn the empty URLs into HTTP_PREFIX.
    try {
      _firstSync = a_DataInputStream.readBoolean();
      _authToken = a_DataInputStream.readUTF();
      _urlWifi = a_DataInputStream.readUTF();
      _lastUrlWifi = a_DataInputStream.readUTF();
    } catch (Exception e) {
      if (AppConfig.DEBUG) {
        BSyncDBLogger.debug("PHONEBOOK BSyncInfos - readInfosFromInputStream"
            + " Could not read fully scheduleinfos, application has probably been updated");
      }
      _authToken = ""; //$NON-NLS-1$
      _urlWifi = ""; //$NON-NLS-1$
      _lastUrlWifi = ""; //$NON-NLS-1$
    }
  }

  /**
   * Writes in a stream the synchronization infos.
   */
  public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream)
      throws IOException {
    // writeUTF throws on null, so the session id and token are turned into empty strings first.
    // writeUTF also rejects strings longer than 65535 encoded bytes.
    if (_jsessionId == null) {
      _jsessionId = ""; //$NON-NLS-1$
    }

    if (_authToken == null) {
      _authToken = ""; //$NON-NLS-1$
    }

    // A non-empty session id with no date is stamped with the current time when first written.
    // resetJSessionId sets the date back to 0, so the next session gets a fresh stamp.
    if (_jsessionId.length() > 0 && _jsessionIdDate == 0) {
      _jsessionIdDate = System.currentTimeMillis();
    }

    // The URL getters replace null or empty values with HTTP_PREFIX, so none of the written URLs
    // is null.
    a_DataOutputStream.writeUTF(getServerURL3G());
    a_DataOutputStream.writeUTF(getLastServerURL3G());
    a_DataOutputStream.writeInt(getDatabasesSynced());
    a_DataOutputStream.writeUTF(getClientId());
    a_DataOutputStream.writeUTF(getLastLogin());
    a_DataOutputStream.writeUTF(getNewVersion());
    a_DataOutputStream.writeUTF(getJSessionId());
    a_DataOutputStream.writeLong(getJSessionIdDate());
    a_DataOutputStream.writeBoolean(_firstSync);
    a_DataOutputStream.writeUTF(_authToken);
    a_DataOutputStream.writeUTF(getServerURLWifi());
    a_DataOutputStream.writeUTF(getLastServerURLWifi());
  }

  /**
   * Set default values to synchronization infos.
   */
  public void setDefaultValues() {
    if (AppConfig.DEBUG) {
      BSyncDBLogger.debug("setDefaultSettings for sync");
    }
    // The last URLs are reset to the bare HTTP_PREFIX; the current URLs are left as they are.
    setLastServerURL3G(""); //$NON-NLS-1$
    setLastServerURLWifi(""); //$NON-NLS-1$
    setDatabasesSynced(_applicationConfig.DBS_SYNCED);
    _firstSync = true;
  }

  /**
   * @return the object ID
   */
  public String getObjectId() {
    return OBJECT_ID;
  }

  /**
   * @param a_ServerURL3G the server URL
   * @param a_ServerURLWifi the Wifi server URL, the 3G one is used when empty
   */
  public void setServerURLs(String a_ServerURL3G, String a_ServerURLWifi) {
    setServerURL3G(a_ServerURL3G);
    // A null or empty Wifi URL falls back to the 3G URL.
    if (a_ServerURLWifi != null && a_ServerURLWifi.length() > 0) {
      setServerURLWifi(a_ServerURLWifi);
    } else {
      setServerURLWifi(a_ServerURL3G);
    }
  }

  /**
   * @param a_ServerURL The 3G server URL to set
   */
  private void setServerURL3G(String a_ServerURL) {
    String temp = ""; //$NON-NLS-1$
    if (a_ServerURL == null || a_ServerURL.length() == 0) {
      temp = HTTP_PREFIX;
    } else {
        if(!a_ServerURL.startsWith(HTTP_PREFIX) && !a_ServerURL.startsWith(HTTPS_PREFIX)){
            temp = HTTP_PREFIX+ a_ServerURL;
          }
          else{
            temp = a_ServerURL;
          }
    }
    // The comparison uses the untrimmed value, but the trimmed one is stored. _hasChanged is
    // raised only when the value differs.
    if (_url == null || _url.compareTo(temp) != 0) {
      _url = temp.trim();
      _hasChanged = true;
    }
  }

  /**
   * @param a_ServerURL The Wifi server URL to set
   */
  private void setServerURLWifi(String a_ServerURL) {
    String temp = ""; //$NON-NLS-1$
    if (a_ServerURL == null || a_ServerURL.length() == 0) {
      temp = HTTP_PREFIX;
    } else {
        // Same normalization as setServerURL3G.
        if(!a_ServerURL.startsWith(HTTP_PREFIX) && !a_ServerURL.startsWith(HTTPS_PREFIX)){
            temp = HTTP_PREFIX+ a_ServerURL;
          }
          else{
            temp = a_ServerURL;
          }
    }
    if (_urlWifi == null || _urlWifi.compareTo(temp) != 0) {
      _urlWifi = temp.trim();
      _hasChanged = true;
    }
  }

  /**
   * @param a_LastServerURL The last 3G server URL to set
   */
  private void setLastServerURL3G(String a_LastServerURL) {
    // Same normalization as setServerURL3G, but this value is stored without trimming.
    String temp = ""; //$NON-NLS-1$
    if (a_LastServerURL == null || a_LastServerURL.length() == 0) {
      temp = HTTP_PREFIX;
    } else {
        if(!a_LastServerURL.startsWith(HTTP_PREFIX) && !a_LastServerURL.startsWith(HTTPS_PREFIX)){
            temp = HTTP_PREFIX+ a_LastServerURL;
          }
          else{
            temp = a_LastServerURL;
          }
    }
    if (_lastUrl == null || _lastUrl.compareTo(temp) != 0) {
      _lastUrl = temp;
      _hasChanged = true;
    }
  }

  /**
   * @param a_LastServerURL The last Wifi server URL to set
   */
  private void setLastServerURLWifi(String a_LastServerURL) {
    String temp = ""; //$NON-NLS-1$
    if (a_LastServerURL == null || a_LastServerURL.length() == 0) {
      temp = HTTP_PREFIX;
    } else {
        if(!a_LastServerURL.startsWith(HTTP_PREFIX) && !a_LastServerURL.startsWith(HTTPS_PREFIX)){
            temp = HTTP_PREFIX+ a_LastServerURL;
          }
          else{
            temp = a_LastServerURL;
          }
    }
    if (_lastUrlWifi == null || _lastUrlWifi.compareTo(temp) != 0) {
      _lastUrlWifi = temp;
      _hasChanged = true;
    }
  }

  /**
   * Returns the current 3G URL.
   *
   * @return The current 3G URL.
   */
  private String getServerURL3G() {
    // A null or empty URL is replaced with HTTP_PREFIX in the field itself, without raising
    // _hasChanged. This getter therefore never returns null or empty.
    if (_url == null || _url.length() == 0) {
      _url = HTTP_PREFIX;
    }
    return _url;
  }

  /**
   * Returns the last server URL.
   *
   * @return The last server URL.
   */
  private String getLastServerURL3G() {
    if (_lastUrl == null || _lastUrl.length() == 0) {
      _lastUrl = HTTP_PREFIX;
    }
    return _lastUrl;
  }

  /**
   * Returns the current Wifi URL.
   *
   * @return The current Wifi URL.
   */
  private String getServerURLWifi() {
    if (_urlWifi == null || _urlWifi.length() == 0) {
      _urlWifi = HTTP_PREFIX;
    }
    return _urlWifi;
  }

  /**
   * Returns the last Wifi URL.
   *
   * @return The last Wifi URL.
   */
  private String getLastServerURLWifi() {
    if (_lastUrlWifi == null || _lastUrlWifi.length() == 0) {
      _lastUrlWifi = HTTP_PREFIX;
    }
    return _lastUrlWifi;
  }

  /**
   * Checks that the 3G server URL is set.
   *
   * @throws SyncException when the 3G server URL is empty
   */
  public void validateMandatoryValues() throws SyncException {
    String temp = getServerURL3G();
    // A bare scheme with no host counts as unset.
    if (temp == null || temp.length() == 0 || temp.equals(HTTP_PREFIX)
        || temp.equals(HTTPS_PREFIX)) {
      throw new SyncException(SyncException.URL_MISSING);
    }
  }

  /**
   * Verifies if the URL is correctly set.
   *
   * @return True if the URL is valid.
   */
  public boolean isValidUrl3G() {
    String temp = getServerURL3G();

    if (temp == null || temp.length() == 0 || temp.equals(HTTP_PREFIX)
        || temp.equals(HTTPS_PREFIX)) {
      return false;
    }

    return true;
  }

  /**
   * Verifies if the Wifi URL is correctly set.
   *
   * @return True if the Wifi URL is valid.
   */
  public boolean isValidUrlWifi() {
    String temp = getServerURLWifi();

    if (temp == null || temp.length() == 0 || temp.equals(HTTP_PREFIX)
        || temp.equals(HTTPS_PREFIX)) {
      return false;
    }

    return true;
  }

  /**
   * Verifies if the URL, login and password are correctly set.
   *
   * @return True if the URL, login and password are valid.
   */
  public boolean isAllSettingsValid() {
    // Only the 3G URL is checked; the Wifi URL plays no part in this test.
    if (!isValidUrl3G() || !_userInfos.isValidLogin()
        || !_userInfos.isValidPassword()) {
      return false;
    }
    return true;
  }

  /**
   * @param a_Databases The new value of the databases
   */
  public void setDatabasesSynced(int a_Databases) {
    if (_databasesSynced != a_Databases) {
      _databasesSynced = a_Databases;
      _hasChanged = true;
    }
  }

  /**
   * @return The current value of the databases synced.
   */
  public int getDatabasesSynced() {
    return _databasesSynced;
  }

  public void setDatabasesPushed(int a_Databases) {
    if (_databasesPushed != a_Databases) {
      _databasesPushed = a_Databases;
      _hasChanged = true;
    }
  }

  public int getDatabasesPushed() {
    return _databasesPushed;
  }

  public void setDatabasesSupported(int a_Databases) {
    if (_databasesSupported != a_Databases) {
      _databasesSupported = a_Databases;
      _hasChanged = true;
    }
  }

  public int getDatabasesSupported() {
    return _databasesSupported;
  }

  /**
   * @return The last synchronization infos.
   */
  public BLastSyncInfos getLastSyncInfos() {
    return _lastSyncInfos;
  }

  /**
   * Sets the last synchronization infos.
   *
   * @param lastSyncInfos The last synchronization infos to set.
   */
  public void setLastSyncInfos(BLastSyncInfos lastSyncInfos) {
    _lastSyncInfos = lastSyncInfos;
  }

  /**
   * @return The user infos.
   */
  public BUserInfos getUserInfos() {
    return _userInfos;
  }

  /**
   * Sets the user infos.
   *
   * @param userInfos The user infos to set.
   */
  public void setUserInfos(BUserInfos userInfos) {
    _userInfos = userInfos;
  }

  /**
   * @return The application config {@link AppSyncConfig}.
   */
  public AppSyncConfig getApplicationConfig() {
    return _applicationConfig;
  }

  public int getAdaptativeMaxMsgSize() {
    return _applicationConfig.ADAPTATIVE_MAX_MSG_SIZE;
  }

  public void setSyncMlLight(boolean a_Light) {
    // This writes to the shared AppSyncConfig object, so every holder of that config sees the
    // change.
    _applicationConfig.SYNCML_LIGHT = a_Light;
  }

  /**
   * @return The client id.
   * @throws IOException when no IMEI is found on a real device
   */
  public String getClientId() throws IOException {
    // The id is resolved once and cached, with the device IMEI preferred. On an emulator the id is
    // the hash of model name, login and current time, so it differs each time it is built until a
    // value is cached or loaded. hashCode may be negative, giving ids such as "-1234".
    if (_clientId == null || _clientId.length() == 0) {
      IDevice device = DeviceFactory.getInstance();
      String szImei = device.getImei();
      if (szImei == null) {
        if (!device.isEmulator()) {
          throw new IOException("No IMEI found on this device"); //$NON-NLS-1$
        }
        // On an emulator, the id is built from model name/user/timestamp
        String key = device.getFullModelName() + "/" + _userInfos.getLogin() //$NON-NLS-1$
            + "/" + Long.toString(System.currentTimeMillis()); //$NON-NLS-1$
        _clientId = Integer.toString(key.hashCode());
      } else {
        _clientId = szImei;
      }
    }
    return _clientId;
  }

  public String getLastLogin() {
    return _lastLogin;
  }

  public void setLastLogin(String lastLogin) {
    _lastLogin = lastLogin;
    _hasChanged = true;
  }

  /**
   * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#save()
   */
  public void save() {
    // Nothing is saved until the 3G URL is valid. Changes made before that stay in memory with
    // _hasChanged still set.
    if (_hasChanged && isValidUrl3G()) {
      super.save();
    }
  }

  public int getDatabasesForAutoLaunch() {
    return _databasesForAutoLaunch;
  }

  public void setDatabasesForAutoLaunch(int a_DatabasesForAutoLaunch) {
    _databasesForAutoLaunch = a_DatabasesForAutoLaunch;
  }

  public void setSequential(boolean a_Sequential) {
    this._sequential = a_Sequential;
  }

  public boolean isSequential() {
    return _sequential;
  }

  /**
   * @return The sync type.
   */
  public String getSyncType() {
    return _syncType;
  }

  /**
   * @param a_SyncType The sync type.
   */
  public void setSyncType(String a_SyncType) {
    this._syncType = a_SyncType;
  }

  /**
   * @param a_StartSyncMode The start sync mode.
   */
  public void setStartSyncMode(int a_StartSyncMode) {
    this._startSyncMode = a_StartSyncMode;
  }

  /**
   * @return The start sync type.
   */
  public int getStartSyncMode() {
    return _startSyncMode;
  }

  /**
   * @return The start sync type as a string.
   */
  public String getStartSyncModeAsString() {
    String temp;
    switch (_startSyncMode) {
    case START_SYNC_MANUAL:
      temp = "manual"; //$NON-NLS-1$
      break;
    case START_SYNC_SAN:
      temp = "server alert"; //$NON-NLS-1$
      break;
    case START_SYNC_SCHEDULE:
      temp = "scheduled"; //$NON-NLS-1$
      break;
    case START_SYNC_CLIENT_ALERT:
      temp = "client alert"; //$NON-NLS-1$
      break;
    default:
      temp = "unknown"; //$NON-NLS-1$
    break;
    }
    return temp;
  }

  /**
   * @return The detected new version.
   */
  public String getNewVersion() {
    return _newVersion;
  }

  /**
   * @param a_NewVersion The new version to set.
   */
  public void setNewVersion(String a_NewVersion) {
    if (a_NewVersion == null) {
      _newVersion = ""; //$NON-NLS-1$
    } else {
      _newVersion = a_NewVersion;
    }
    _hasChanged = true;
  }

  public Object getContext() {
    return _context;
  }

  /**
   * @return True if the message id parameter must be added.
   */
  public boolean addsMsgIdParameter() {
    return _applicationConfig.ADD_MSG_ID_PARAMETER;
  }

  /**
   * @return The URL parameters.
   */
  public String getUrlParameters() {
    return _urlParameters;
  }

  public void setUrlParameters(String a_Parameters) {
    _urlParameters = a_Parameters;
  }

  /**
   * @param a_JSessionId Jsession id to set.
   */
  public void setJSessionId(String a_JSessionId) {
    if (a_JSessionId == null) {
      _jsessionId = ""; //$NON-NLS-1$
    } else {
      _jsessionId = a_JSessionId;
    }
    _hasChanged = true;
  }
  public void resetJSessionId(){
      _jsessionId = ""; //$NON-NLS-1$
      _jsessionIdDate = 0;
      _hasChanged = true;
  }
  /**
   * @return The Jsession id.
   */
  public String getJSessionId() {
    return _jsessionId;
  }

  public long getJSessionIdDate() {
    return _jsessionIdDate;
  }

  public void setAuthToken(String a_AuthToken) {
    // The change test compares the raw argument before null becomes "". Passing null while the
    // stored token is empty therefore still raises _hasChanged.
    if ((a_AuthToken == null && _authToken != null)
        || (a_AuthToken != null && _authToken == null)
        || (a_AuthToken != null && _authToken != null && !_authToken.equals(a_AuthToken))) {
      _hasChanged = true;
    }

    if (a_AuthToken == null) {
      _authToken = ""; //$NON-NLS-1$
    } else {
      _authToken = a_AuthToken;
    }

  }

  public String getAuthToken() {

    return _authToken;
  }

  /**
   * @return True if it is the first synchronization.
   */
  public boolean isFirstSync() {
    return _firstSync;
  }

  /**
   * Unset the value for first synchronization.
   */
  public void unsetFirstSync() {
    if (_firstSync) {
      _firstSync = false;
      _hasChanged = true;
    }
  }
  public void resetFirstSync() {
      if (!_firstSync) {
        _firstSync = true;
        _hasChanged = true;
      }
    }

  public void unsetDatabaseFirstSync(int a_DbId) {
    _lastSyncInfos.setFirstSync(a_DbId, false);
  }

  public boolean isDatabaseFirstSync(int a_DbId) {
    Boolean firstSync = _lastSyncInfos.getFirstSync(a_DbId);
    // A database with no recorded flag counts as a first sync.
    if (firstSync == null) {
      return true;
    }
    return firstSync.booleanValue();
  }

  /**
   * Returns the delay to wait between HTTP retries.
   *
   * @return The delay to wait between HTTP retries.
   */
  public int getRetryDelay() {
    // setHttpParams must be called before this and the other transport getters, since
    // mTransportParams is null until then.
    return mTransportParams.getRetryDelay();
  }

  /**
   * Returns the number of connection retries.
   *
   * @return The number of connection retries.
   */
  public int getConnectionRetriesNumber() {
    return mTransportParams.getConnectionRetries();
  }

  /**
   * Returns the adaptative delay.
   *
   * @return The adaptative delay.
   */
  public int getAdaptativeDelay() {
    return _applicationConfig.ADAPTATIVE_DELAY;
  }

  /**
   * Returns the maximum message size for the current network type.
   *
   * @return The maximum message size.
   */
  public int getMaxMsgSize() {
    // Wifi and 3G have separate size limits. Which one applies follows the last setNetworkType
    // call.
    if (isWifi()) {
      return mTransportParams.getMaxSizeWifi();
    }
    return mTransportParams.getMaxSize();
  }

  public String getXVoxKey() {
    // The key is built once and cached, so later changes to the config or device values are not
    // reflected. It ends with " - ".
    if (_xVoxKey == null) {
      IDevice device = DeviceFactory.getInstance();
      _xVoxKey = "Acmesync - " + _applicationConfig.PRODUCT_NAME + " - " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + device.getPlateformName() + " - " + _applicationConfig.VERSION //$NON-NLS-1$
          + " - " + device.getDeviceKey() + " - " //$NON-NLS-1$ //$NON-NLS-2$
          + _applicationConfig.LANGUAGE + " - "; //$NON-NLS-1$
    }
    return _xVoxKey;
  }

  public Object getObjectParams(int a_DbId, Object a_ConnectorParam,
      boolean a_SelectiveMode) {
    return a_ConnectorParam;
  }

  /**
   * @param a_HttpParams The HTTP parameters to set.
   */
  public void setHttpParams(ITransportParams a_HttpParams) {
    mTransportParams = a_HttpParams;
  }

  /**
   * @return The HTTP parameters.
   */
  public ITransportParams getHttpParams() {
    return mTransportParams;
  }

  public int getChunkSizeSend() {
    // Always 0 in this class, as is getChunkSizeReceive.
    return 0;
  }

  public int getChunkSizeReceive() {
    return 0;
  }

  public void setNetworkType(String a_NetworkType) {
    _networkType = a_NetworkType;
    // The match is exact and case sensitive, so any other value, including "WiFi", selects 3G. A
    // null argument throws NullPointerException.
    mWifi = _networkType.equals("wifi");
  }

  public String getNetworkType() {
    return _networkType;
  }

  public boolean isWifi() {
    return mWifi;
  }

  /**
   * @return The server URL for the current network type.
   */
  public String getServerURL() {
    return mWifi ? getServerURLWifi() : getServerURL3G();
  }

  public void setLastServerURL(String a_ServerUrl) {
    // On Wifi both last URLs are updated; on 3G only the 3G one is.
    if (mWifi) {
      setLastServerURLWifi(a_ServerUrl);
    }
    setLastServerURL3G(a_ServerUrl);
  }

  /**
   * @return The last server URL for the current network type.
   */
  public String getLastServerURL() {
    return mWifi ? getLastServerURLWifi() : getLastServerURL3G();
  }
}
