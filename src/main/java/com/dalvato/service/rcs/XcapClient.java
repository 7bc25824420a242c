/*
 * Sends XCAP requests over HTTP and turns each reply into an XcapResponse. send picks PUT, DELETE
 * or GET from the request's operation. Each of those builds the full URI with getUri, copies the
 * request's headers onto the HTTP message, runs it on a new client from getHttpClient and passes
 * the reply to getResponse. Every call gets a fresh client whose connection manager is shut down
 * in a finally block, so no connection outlives a request, and any failure while sending is
 * rethrown as XcapException.
 */
package com.dalvato.service.rcs;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class XcapClient {
	private static final String TAG = XcapClient.class.getSimpleName() + " - "; //$NON-NLS-1$

	/**
	 * Prefix put in front of every request URL; when null, the request URL is used as is.
	 */
	private final String mXcapRoot;
	private final String mLogin;
	private final String mPassword;

	public XcapClient(final String a_XcapRoot, final String login, final String password) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "XcapClient login=" + login); //$NON-NLS-1$

		this.mXcapRoot = a_XcapRoot;
		this.mLogin = login;
		this.mPassword = password;
	}

	/**
	 * Builds a new client for one request with 30 second connect and read timeouts, an 8192 byte
	 * socket buffer, no stale-connection check and no automatic redirects, so a 3xx reply reaches
	 * getResponse unchanged. Credentials are offered for any host and port, but only when both
	 * login and password are non-empty.
	 */
	private HttpClient getHttpClient() {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		HttpClientParams.setRedirecting(httpParams, false);

		final DefaultHttpClient res = new DefaultHttpClient(httpParams);

		if (!TextUtils.isEmpty(mLogin) && !TextUtils.isEmpty(mPassword)) {
			res.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(mLogin, mPassword));
		}

		return res;
	}

	/**
	 * Any operation other than CREATE_OR_REPLACE, DELETE or FETCH, such as
	 * CREATE_OR_REPLACE_RECURSIVE, ends in IllegalArgumentException rather than XcapException, and
	 * a null operation fails in the switch with NullPointerException.
	 */
	public final XcapResponse send(final XcapRequest a_Request) throws XcapException {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "req: " + a_Request); //$NON-NLS-1$

		XcapResponse response;
		switch (a_Request.getOperation()) {
		case CREATE_OR_REPLACE:
			response = sendPut(a_Request);
			break;
		case DELETE:
			response = sendDelete(a_Request);
			break;
		case FETCH:
			response = sendGet(a_Request);
			break;
		default:
			throw new IllegalArgumentException("Request does not contain a valid operation type."); //$NON-NLS-1$
		}
		return response;
	}

	/**
	 * Copies each header name and value from the request onto the HTTP message in the map's
	 * iteration order; headers set after this call replace those of the same name.
	 */
	private void setHeaders(final XcapRequest a_Request, final HttpRequestBase httpRequest) {
		final Map<String, List<String>> headers = a_Request.getHeaders();
		final Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();
		final Iterator<Map.Entry<String, List<String>>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			final Map.Entry<String, List<String>> entry = iterator.next();
			final List<String> values = entry.getValue();
			final Iterator<String> valueIterator = values.iterator();
			while (valueIterator.hasNext()) {
				final String value = valueIterator.next();
				httpRequest.setHeader(entry.getKey(), value);
			}
		}
	}

	/**
	 * Joins root and request URL by plain concatenation with no separator added, so a root "R" and
	 * a URL "/u" give "R/u".
	 */
	public String getUri(final XcapRequest a_Request) {
		String uri;
		if (mXcapRoot != null) {
			uri = mXcapRoot + a_Request.getUrl();
		} else {
			uri = a_Request.getUrl();
		}
		return uri;
	}

	public XcapResponse sendPut(XcapRequest a_Request) throws XcapException {
		final String uri = getUri(a_Request);

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendPut uri=" + uri); //$NON-NLS-1$

		final HttpPut httpPut = new HttpPut(uri);
		setHeaders(a_Request, httpPut);
		// Set after setHeaders so that the request's content type replaces any Content-Type header
		// that came in through the header map.
		httpPut.setHeader("Content-Type", a_Request.getContentType()); //$NON-NLS-1$
		final HttpClient httpclient = getHttpClient();
		try {
			// Kept inside the try so that an error while building the body is also wrapped in
			// XcapException.
			httpPut.setEntity(new StringEntity(a_Request.getContent()));

			final HttpResponse response = httpclient.execute(httpPut);
			return getResponse(response);

		} catch (final Exception e) {
			throw new XcapException(e);
		} finally {
			// Runs on success and failure alike, releasing the connection of the one-off client.
			httpclient.getConnectionManager().shutdown();
		}
	}

	public XcapResponse sendDelete(XcapRequest a_Request) throws XcapException {
		final String uri = getUri(a_Request);

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendDelete uri=" + uri); //$NON-NLS-1$

		final HttpDelete httpDelete = new HttpDelete(uri);
		setHeaders(a_Request, httpDelete);
		final HttpClient httpclient = getHttpClient();
		try {
			final HttpResponse response = httpclient.execute(httpDelete);
			return getResponse(response);
		} catch (final Exception e) {
			throw new XcapException(e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	public XcapResponse sendGet(XcapRequest a_Request) throws XcapException {
		final String uri = getUri(a_Request);

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendGet uri=" + uri); //$NON-NLS-1$

		final HttpGet httpGet = new HttpGet(uri);
		setHeaders(a_Request, httpGet);
		final HttpClient httpclient = getHttpClient();
		try {
			final HttpResponse response = httpclient.execute(httpGet);
			return getResponse(response);
		} catch (final Exception e) {
			throw new XcapException(e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Collects the status, reason phrase and all headers for every reply, but reads the body only
	 * for a 2xx status with an entity; for a 404, for example, getContent stays null.
	 */
	private XcapResponse getResponse(final HttpResponse response) {
		final int status = response.getStatusLine().getStatusCode();
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "status: " + status); //$NON-NLS-1$

		final XcapResponse result = new XcapResponse(status);
		result.setResponseMessage(response.getStatusLine().getReasonPhrase());
		result.addHeaders(response.getAllHeaders());

		if (status >= 200 && status < 300 && response.getEntity() != null) {
			try {
				result.setContent(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				Log.e("PHONEBOOK", TAG + "getResponse", e); //$NON-NLS-1$
			}
		}
		return result;
	}

}
