/*
 * Sends HTTP requests through one lazily built Apache client that is set to HTTP/1.1 and reused
 * across calls. post() sends a byte array as the body of a shared POST object and returns the
 * response text as bytes. getPicture() fetches an image with a fresh GET, decodes it and
 * re-encodes it as PNG bytes. A failure in either shuts down the client's connections, drops the
 * client so the next call builds a new one, and is rethrown as an IOException carrying only the
 * message.
 */
package com.dalvato.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class BHttpUtilsConnection {
	private static final String TAG = "BHttpUtilsConnection - ";

	private DefaultHttpClient mHttpClient;
	protected HttpPost mHttpPost;

	/**
	 * Creates the client on first use; every caller then shares that one instance until a failure
	 * sets the field back to null.
	 */
	protected DefaultHttpClient getHttpClient() {
		if (mHttpClient != null) {
			return mHttpClient;
		}
		
		mHttpClient = new DefaultHttpClient();
		mHttpClient.getParams().setParameter(
				CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		return mHttpClient;
	}
	
	/**
	 * Returns the shared POST, creating it if none exists yet or close() has cleared it. The same
	 * object is reused for every post(), with its URI replaced each time.
	 */
	protected HttpPost getHttpPost() {
		if (mHttpPost != null) {
			return mHttpPost;
		}
		
		mHttpPost  = new HttpPost();

		return mHttpPost;
	}

	public byte[] post(String a_Url, byte[] a_Data) throws IOException, SyncException {
		return post(a_Url, a_Data, null);
	}

	public byte[] getPicture(String a_Url) throws IOException, SyncException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getPicture: at URL=" + a_Url);
        }

		// A new GET is made for each call, unlike post(), so close() does not abort picture
		// downloads.
		HttpGet httpGet = new HttpGet();
		httpGet.setURI(URI.create(a_Url));

		HttpClient httpClient = getHttpClient();

		try {
			HttpResponse response = httpClient.execute(httpGet);
			InputStream is = response.getEntity().getContent();
					
			Bitmap resultPicture;
			try {
				// decodeStream returns null for data it cannot decode, which makes this method
				// return null rather than throw.
				resultPicture = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}

			if (resultPicture != null) {
				ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
				if (byteArrayOS != null) {
				    // PNG is lossless, so the quality argument has no effect. The result is a
				    // re-encoded image, not the bytes the server sent.
				    resultPicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
				    return byteArrayOS.toByteArray();
				}
			}

			return null;
		} catch (Exception e) {
			// Reached for network and decode errors alike; the client is replaced so that its
			// connections are not reused.
			httpClient.getConnectionManager().shutdown();
			mHttpClient = null;
			throw new IOException(e.getLocalizedMessage());
		}
	}

	public byte[] post(String a_Url, byte[] a_Data, String a_Encoding)
			throws IOException, SyncException {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "send: at URL=" + a_Url + " with encoding=" + a_Encoding);
        }

		mHttpPost = getHttpPost();
		mHttpPost.setURI(URI.create(a_Url));

		// A null array leaves the request's current body unchanged.
		if (a_Data != null) {
			ByteArrayEntity ent = new ByteArrayEntity(a_Data);
			mHttpPost.setEntity(ent);
		}

		try {
			// BasicResponseHandler returns the body as a string for status codes below 300 and
			// throws for 300 and above, so an error status ends in the catch below as an
			// IOException.
			String res = getHttpClient().execute(mHttpPost, new BasicResponseHandler());
	        if (AppConfig.DEBUG) {
	            Log.d("PHONEBOOK", TAG + "send: result=" + res);
	        }
			// An empty or null encoding uses the platform default charset. An unknown encoding
			// name throws, and that too is turned into an IOException.
			return TextUtils.isEmpty(a_Encoding) ? res.getBytes() : res
					.getBytes(a_Encoding);
		} catch (Exception e) {
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
			mHttpClient = null;
			throw new IOException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Builds or reuses the client and the POST object ahead of the first post; post() would
	 * otherwise create them lazily.
	 */
	public void open() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "open");
        }

		mHttpClient = getHttpClient();
		mHttpPost = getHttpPost();
	}

	/**
	 * Abort interrupts a post in progress; the client is kept for the next open(), which builds a
	 * new request object.
	 */
	public void close() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "close");
        }

        // force connection to quit
        if (mHttpPost != null) {
            mHttpPost.abort(); 
            mHttpPost = null;
        }
	}
}
