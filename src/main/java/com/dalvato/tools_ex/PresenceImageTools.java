/*
 * Downloads the body of a URL into a byte array with an HTTP GET. copyInputToOutput does the
 * chunked copy from the response stream into an in-memory buffer. Any failure is logged and gives
 * a null result rather than an exception.
 */
package com.dalvato.tools_ex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class PresenceImageTools {
	
	public static byte[] loadPhoto(String a_Url) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(2000);
		byte[] data = null;
		
		// A null or empty URL skips the request and returns null.
		if (a_Url != null && a_Url.length() != 0) {
	        // Here we must use HTTP GET 
	
			try {
				HttpClient httpclient = new DefaultHttpClient(); 
				HttpGet getRequest = new HttpGet(a_Url);
			
				HttpParams httpRequestParams = getRequest.getParams();
				
				// The socket read timeout is in milliseconds, so 1000 * 60 allows one minute
				// without data.
				httpRequestParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(1000 * 60));
				
				HttpResponse res = httpclient.execute(getRequest);
				int status = res.getStatusLine().getStatusCode();
				// Error statuses are turned into an exception so the catch below logs them and
				// data stays null.
				if (status >= 400) {
					throw new IOException("HTTP status " + status);
				}
				HttpEntity entity = res.getEntity();
				
				InputStream input = entity.getContent();
				if (input != null) {
					try {
						copyInputToOutput(input, output, 1000);
					} finally {
						input.close();
					}
				} else {
					throw new IOException("Server closed connection");
				}
		
				data = output.toByteArray();
			} catch (Exception e) {
				Log.d("send image", "erreur", e);
			}
		}
		
	    return data;
	}

	/**
	 * The inner loop keeps reading until the buffer is full or the stream ends, so every write
	 * except the last is exactly a_Size bytes. With a_Size 1000 and a 2500-byte stream it writes
	 * 1000, then 1000, then a trimmed 500, and returns 2500. An empty stream writes nothing and
	 * returns 0.
	 */
	public static long copyInputToOutput(InputStream a_InputStream, OutputStream a_Output, int a_Size) throws IOException {
		long size = 0;
		byte buffer[] = new byte[a_Size];
	
		int readBytes = 0;
		do {
			int read = 0;
			int count = 0;
			do {
				read = a_InputStream.read(buffer, count, buffer.length - count);
				if (read > 0) {
					count += read;
				}
			} while (read >= 0 && count < buffer.length);
	
			if (count > 0) {
				// A short chunk happens only when the stream has ended, so replacing buffer with a
				// smaller copy does not affect later reads.
				if (count < buffer.length) { // keep only the bytes actually read
					byte resize[] = new byte[count];
					System.arraycopy(buffer, 0, resize, 0, count);
					buffer = resize;
				}
	
				size += buffer.length;
				a_Output.write(buffer);
			}
	
			// A -1 from the last read ends the outer loop, while a full buffer leaves read
			// non-negative and starts another round.
			readBytes = read;
		} while (readBytes >= 0);
	
		return size;
	}
}
