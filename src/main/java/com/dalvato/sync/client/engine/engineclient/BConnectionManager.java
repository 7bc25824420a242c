package com.dalvato.sync.client.engine.engineclient;

import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.ITransportParams;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract class to handle Http Connection: - Opens - Closes - Retries,
 * Sometimes we have to redo a sent if there's not a connection recovered.
 */
public abstract class BConnectionManager {
	protected static final int NUMBER_OF_RETRIES = 1;
	protected static final String DEFAULT_USER_AGENT = "";
	protected static final String DEFAULT_CONTENT_TYPE = "application/vnd.syncml+wbxml";

	protected ITransportParams _httpParams;
	protected ISyncEvent _syncEvent;
	protected BSyncInfos _syncInfos;
	protected boolean _resume;
	protected String _syncType;
	protected int _sizeSent;
	protected int _sizeReceived;
	protected static int _msgId;

	protected volatile boolean _stop;
	protected String _contentType;

	/**
	 * Constructor
	 * 
	 * @param a_SyncInfos
	 *            contains all the information needed to open an Http Connection
	 * @param a_SyncEvent
	 *            to report event to the main application
	 * @param a_HttpParams
	 *            the transport parameters used for the requests
	 */
	public BConnectionManager(BSyncInfos a_SyncInfos, ISyncEvent a_SyncEvent,
			ITransportParams a_HttpParams) {
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_httpParams = a_HttpParams;
		_sizeSent = 0;
		_sizeReceived = 0;
	}

	/**
	 * Set the http parameters
	 * 
	 * @param a_Params
	 *            to set to the ConnectionManager
	 */
	public void setHttpParms(ITransportParams a_Params) {
		_httpParams = a_Params;
	}

	public int getSizeReceived() {
		return _sizeReceived;
	}

	public int getSizeSent() {
		return _sizeSent;
	}

	/**
	 * Set the SyncType header of the next request.
	 * 
	 * @param a_SyncType
	 *            the SyncType Header of the next request.
	 */
	public void setSyncType(String a_SyncType) {
		_syncType = a_SyncType;
	}

	/**
	 * Set the resume header of the next request.
	 * 
	 * @param a_Resume
	 *            true to add the Resume Header to the next request
	 */
	public void setResume(boolean a_Resume) {
		_resume = a_Resume;
	}

	/**
	 * Stop currently sending request
	 */
	public void stop() {
		// The flag is set before the connection is closed. A send that fails because of the close
		// goes to the retry path, finds _stop set on the next loop check and returns 0.
		_stop = true;
		closeHttpConnection();
	}

	/**
	 * Close Connection Manager
	 */
	public void close() {
	}

	/**
	 * Close the Http Connection
	 */
	public abstract void closeHttpConnection();

	/**
	 * Send a Request to a Server
	 * 
	 * @param a_Url
	 *            the url to reach the server
	 * @param a_Data
	 *            the data to send, encoded in byte[] format
	 * @return the result of the sending
	 * @throws IOException
	 * @throws SyncException
	 */
	protected abstract int send(String a_Url, byte[] a_Data)
			throws IOException, SyncException;

	/**
	 * Add a field to the Http Header
	 * 
	 * @param a_Connection
	 *            the connection to add a field
	 * @param a_Key
	 *            the key of the field to add
	 * @param a_Value
	 *            the value of the field to add
	 */
	protected abstract void addHTTPHeaderField(Object a_Connection,
			String a_Key, String a_Value);

	/**
	 * Set all values of the HTTP Header
	 * 
	 * @param a_Connection
	 *            opened connection that contains the http header
	 * @param a_ContentLength
	 *            the length of the body of the request
	 */
	protected void setHTTPHeaderFields(Object a_Connection, int a_ContentLength) {
		String temp;
		// The default is replaced only by a non-null type from _httpParams. An empty type from
		// there drops the Content-Type header entirely.
		String contentType = DEFAULT_CONTENT_TYPE;
		// Every x-vox header except x-vox-content-length depends on _syncInfos. Without it, only
		// user parameters are skipped and the content headers are still sent.
		if (_syncInfos != null) {
			addHTTPHeaderField(a_Connection, "x-vox-key",
					_syncInfos.getXVoxKey());
			if (_syncType != null) {
				addHTTPHeaderField(a_Connection,
						"x-vox-synctype", _syncType);
			}
			// _syncType and _resume stay set for every later request until their setters are
			// called again.
			if (_resume) {
				addHTTPHeaderField(a_Connection,
						"x-vox-resume", "TRUE");
			}

			if (_syncInfos.isFirstSync()) {
				addHTTPHeaderField(a_Connection, "x-vox-first-use", "true");
			}
			temp = _syncInfos.getAuthToken();
			addHTTPHeaderField(a_Connection, "x-vox-transport", _syncInfos.getNetworkType());
			// The auth token is sent only over Wi-Fi and only when it is non-empty. The transport
			// header is always sent.
			if (_syncInfos.isWifi() && temp != null && temp.length() > 0) {
				addHTTPHeaderField(a_Connection,
						"x-vox-auth-token", temp);
			}
		}
		// Adding HTTP Headers given by  HttpParams
		if (_httpParams == null && _syncInfos != null) {
			_httpParams = _syncInfos.getHttpParams();
		}

		if (_httpParams != null) {
			if (_syncInfos != null) {
				temp = _httpParams.getUserAgent(_syncInfos.getContext());
				if (temp != null) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug("setHTTPHeaderFields: User-Agent: " + temp);
					}
					addHTTPHeaderField(a_Connection, "user-agent", temp);
				}
			}

			Map httpHeaders = _httpParams.getHeaders();
			if (httpHeaders != null) {
				Map.Entry entriesMap;
				Iterator entries = httpHeaders.entrySet().iterator();
				while (entries.hasNext()) {
					entriesMap = (Map.Entry) entries.next();
					String key = (String) entriesMap.getKey();
					String value = (String) entriesMap.getValue();
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug("setHTTPHeaderFields: HTTP Header Field: " + key + "=" + value);
					}
					addHTTPHeaderField(a_Connection, key, value);
				}
			}
			if (_httpParams.getContentType() != null) {
				contentType = _httpParams.getContentType();
			}

		}

		if (!TextUtils.isEmpty(contentType)) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("setHTTPHeaderFields: Content-Type: " + contentType);
			}
			addHTTPHeaderField(a_Connection, "Content-Type",
					contentType);
		}
		// Added unconditionally, even when _syncInfos and _httpParams are both null.
		addHTTPHeaderField(a_Connection,
				"x-vox-content-length",
				Integer.toString(a_ContentLength));
	}

	/**
	 * Send a request to a server and retry sending if the connection closed.
	 * 
	 * @param url
	 *            the url of the server
	 * @param data
	 *            the request to send
	 * @return the result of the sending, 0 if stopped
	 * @throws IOException
	 * @throws SyncException
	 */
	public int sendPackage(String url, byte[] data) throws IOException,
			SyncException {
		int result;
		String newUrl;
		int numberOfRetries = 0;
		SyncException exSync;

		// _msgId is static, so the counter is shared by every manager and grows once per package,
		// not per attempt. Example: the second attempt of the third package gets "msgId=3-1".
		_msgId++;
		// _stop is checked only between attempts. When it is set, the method returns 0 instead of
		// a result.
		while (!_stop) {
			if (_syncInfos != null && _syncInfos.addsMsgIdParameter()) {
				// Appends with '?' or '&' depending on whether the URL already has a query string.
				if (url.indexOf('?') == -1) {
					newUrl = url + "?msgId=" + _msgId + "-" + numberOfRetries;
				} else {
					newUrl = url + "&msgId=" + _msgId + "-" + numberOfRetries;
				}
			} else {
				newUrl = url;
			}

			newUrl = DeviceFactory.getInstance().addUrlParameters(newUrl,
					_httpParams);
			try {
				result = send(newUrl, data);
			} catch (IOException ex) {
				throw ex;
			} catch (HttpRedirectException ex) {
				throw ex;
			} catch (SyncException ex) {
				exSync = ex;
				// Exception types 24 and 25 are never retried and leave the retry counter
				// untouched.
				if (exSync.getExceptionType() == SyncException.UNAUTHORIZED
						|| exSync.getExceptionType() == SyncException.FORBIDDEN) {
					throw exSync;
				}
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error("redo = " + (numberOfRetries + 1));
				}
				// The counter grows before the limit check, so a limit of N allows N+1 attempts in
				// total. With NUMBER_OF_RETRIES = 1 that means at most two sends. Type 22 always
				// stops after the first failure.
				numberOfRetries++;
				if (_httpParams == null) {
					if (numberOfRetries > NUMBER_OF_RETRIES
							|| exSync.getExceptionType() == SyncException.CONNECTION_NO_RETRY) {
						throw exSync;
					}
				} else {
					if (numberOfRetries > _httpParams.getConnectionRetries()
							|| exSync.getExceptionType() == SyncException.CONNECTION_NO_RETRY) {
						throw exSync;
					}
				}
				try {
					if (_syncInfos != null) {
						Thread.sleep(_syncInfos.getRetryDelay());
					} else {
						Thread.sleep(0);
					}
				} catch (Exception ex1) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.error(ex1);
					}
				}
				continue;
			}
			return result;
		}
		return 0;
	}

	public abstract byte[] getResult();
}
