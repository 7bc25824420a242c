/*
 * Performs blocking HTTP GET and POST requests with a fixed thirty second timeout, returning the
 * body as a string or as bytes. The Apache client paths build a fresh client per call with
 * redirects off and let a non-success status surface as HttpResponseException. The multipart post
 * uses HttpURLConnection instead, writing each form field and an optional file part by hand
 * between boundary lines, with optional Basic authentication and user agent. Requests and
 * responses are logged only when AppConfig.DEBUG is set.
 */
package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	private final static String TAG = HttpUtils.class.getSimpleName() + " - ";
	/**
	 * Milliseconds, used both for connecting and for waiting on data, in both client types.
	 */
	private static final int HTTP_TIME_OUT = 30000;
	private static final String POST_BOUNDARY = "--------------------------------boundary";
	private static final byte[] POST_SEPARATOR;
	private static final byte[] POST_CR_LF;
	static {
		// getBytes with a named charset declares UnsupportedEncodingException, so it is rethrown
		// as an AssertionError; UTF-8 is always present on the Java platform.
		try {
			POST_SEPARATOR = ("----------------------------------boundary\r\n").getBytes("utf-8");
			POST_CR_LF = "\r\n".getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A new client per request shares no connection pool between calls. Redirects are not
	 * followed, so a 3xx reply reaches the caller as an error status.
	 */
	private static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, HTTP_TIME_OUT);

		// Set the default socket size
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Do not handle redirects in this instance
		HttpClientParams.setRedirecting(params, false);

		return new DefaultHttpClient(params);
	}


	public static String get(String url, String userAgent) throws IOException, ClientProtocolException {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "GET " + url + ( userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));

		HttpGet httpGet = new HttpGet(url);
		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);
		}

		HttpClient client = getHttpClient();

		// BasicResponseHandler returns the body as a string and throws HttpResponseException for
		// any status of 300 or above.
		String res = client.execute(httpGet, new BasicResponseHandler());

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "GET result: " + res);

		return res;
	}

	public static byte[] getAsBytes(String url, String userAgent) throws IOException, ClientProtocolException {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "GET " + url + ( userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));

		HttpGet httpGet = new HttpGet(url);
		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(httpGet.getParams(), userAgent);
		}

		HttpClient client = getHttpClient();

		HttpResponse response = client.execute(httpGet);
		StatusLine statusLine = response.getStatusLine();
		// Same rule as BasicResponseHandler, 300 and above fail; the connection manager is shut
		// down before throwing so the unread response is released.
		if(statusLine.getStatusCode() >= 300) {
		    client.getConnectionManager().shutdown();
		    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}
		HttpEntity entity = response.getEntity();
		byte[] res = EntityUtils.toByteArray(entity);

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "GET result: " + res.length + " bytes");

		return res;
	}


	public static String post(String a_Url, byte[] a_Data)
			throws IOException, ClientProtocolException {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "POST " + a_Url);

		HttpPost post = new HttpPost(a_Url);
		// A null payload sends a POST with no body.
		if(a_Data != null) {
			post.setEntity(new ByteArrayEntity(a_Data));
		}

		HttpClient client = getHttpClient();

		String res = client.execute(post, new BasicResponseHandler());

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "POST result: " + res);

		return res;
	}


	public static String post(String urlBase, Map<String, String> params,
			InputStream fileData, String fileContentType, String fileParameterName, String fileName,
			String userAgent, String login, String password)
			throws IOException {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "POST " + urlBase + ", params=" + params
				+ ( userAgent == null ? "" : " (with userAgent=" + userAgent + ")"));

		// Create a URL for the desired page
		URL url = new URL(urlBase);

		// Create a URL connection to the URL
		HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
		urlc.setReadTimeout(HTTP_TIME_OUT);
		urlc.setConnectTimeout(HTTP_TIME_OUT);
		urlc.setRequestMethod("POST");

		// The header carries login:password in Base64, e.g. login "a" and password "b" give "Basic
		// YTpi".
		if (login != null) {
			String s = login+":"+password;
			String encoding = new String(Base64.encodeBase64(s.getBytes()));
			urlc.setRequestProperty("Authorization", "Basic "+encoding);
		}
		// Declares the boundary on which the separator lines written into the body are built.
		urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary="+POST_BOUNDARY);

		if (userAgent != null) {
			urlc.setRequestProperty("User-Agent", userAgent);
		}

		// Create the post value
		urlc.setDoOutput(true);
		urlc.setDoInput(true);

		// Use the connection
		urlc.connect();

		try {
		OutputStream out = urlc.getOutputStream();
		// add params
		if (params != null) {
			// Each field becomes one part: separator line, Content-Disposition header with the
			// field name, blank line, the UTF-8 value, then CRLF.
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.write(POST_SEPARATOR);
				String s = "Content-Disposition: form-data; name=\""+param.getKey()+"\"\r\n\r\n";
				out.write(s.getBytes("utf-8"));
				out.write(param.getValue().getBytes("utf-8"));
				out.write(POST_CR_LF);
			}
		}
		if (fileData != null) {
			out.write(POST_SEPARATOR );
			// The file part falls back to "data" for the field name and for the file name when
			// either is null.
			out.write(("Content-Disposition: form-data; name=\""
					+(fileParameterName!=null?fileParameterName:"data")+"\"; filename=\""+(fileName!=null?fileName:"data")+"\"\r\n").getBytes("utf-8"));
			if (fileContentType != null) {
				out.write(("Content-Type: "+fileContentType+"\r\n").getBytes("utf-8"));
			}
			out.write("\r\n".getBytes("utf-8"));

			long bytes= IoUtils.copy(fileData, out);
			// The closing delimiter ends with two extra dashes to mark the last part.
			out.write(("\r\n"+"----------------------------------boundary"+"--\r\n").getBytes("utf-8"));

			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "POST fileData length: " + (bytes) + " bytes");
		} else if (params != null) {
			out.write(("----------------------------------boundary"+"--\r\n").getBytes("utf-8"));
		}
		out.flush();
		// The whole response is read into memory and decoded as UTF-8. getInputStream throws for
		// error statuses, so those surface as IOException.
		ByteArrayOutputStream resultSb = new ByteArrayOutputStream(1500);
		InputStream resultIs =  urlc.getInputStream();
		IoUtils.copy(resultIs, resultSb);
		String res = resultSb.toString("utf-8");
		resultIs.close();
		out.close();

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "POST result: " + res);

		return res;
		} finally {
			// Runs on success and on any exception after connect, releasing the connection.
			urlc.disconnect();
		}
	}
}
