/*
 * Static helpers that run HTTP exchanges through a BConnectionManager made by BConnectionFactory
 * from an ITransportParams. The GET-style calls build default BBasicTransportParams and pass
 * caller bytes to sendPackage; the String results come from getResult(). The multipart posts build
 * the whole form-data body in memory, set the matching boundary Content-Type on the params, then
 * send it the same way. The static block fills POST_SEPARATOR and POST_CR_LF once, and the body
 * builder reuses them. A SyncException from sendPackage is turned into an IOException that keeps
 * only its message.
 */
package com.dalvato.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connection.BConnectionFactory;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.IoUtils;
import org.apache.commons.codec.binary.Base64;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utilities for HTTP clients
 */
public class BHttpUtils {
	/**
	 * Prefix put before every debug log message from this class.
	 */
	private static final String TAG = BHttpUtils.class.getSimpleName() + " - ";
	/**
	 * Only the multipart post overload that builds its own params applies this timeout; it equals
	 * the default in BBasicTransportParams.
	 */
	private static final int HTTP_TIME_OUT = 30000;
	/**
	 * A part opens with "--" plus this value plus CRLF, and the body closes with "--" plus this
	 * value plus "--".
	 */
	private static final String POST_BOUNDARY = "--------------------------------boundary"; // must be unique and not found in any part to send
	private static final byte[] POST_SEPARATOR; 
	private static final byte[] POST_CR_LF;


	/**
	 * Get contents from an HTTP request
	 */
	public static String get(String url, String aUserAgent) throws IOException {
		String sResult = "";
		byte[] result = getAsBytes(url, aUserAgent);
		if(result != null && result.length > 0) {
			// Decodes with the platform default charset, so non-ASCII replies depend on the device
			// setting.
			sResult = new String(result, 0, result.length);
		}
		
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "GET result: " + sResult);
        }
		
		return sResult;
	}

	/**
	 * Get contents as binary content from an HTTP request
	 */
	public static byte[] getAsBytes(String url, String aUserAgent) throws IOException {
		return getAsBytes(url, aUserAgent, null);
	}

	public static byte[] getAsBytes(String url, String aUserAgent, byte[] a_PostData) throws IOException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "GET " + url + (aUserAgent == null ? "" : (" (with userAgent=" + aUserAgent + ")")));
        }

        BBasicTransportParams httpParams = new BBasicTransportParams();
		// A null or empty agent is stored as "", so the params never hold null here.
		if(!TextUtils.isEmpty(aUserAgent)) {
			httpParams.setUserAgent(aUserAgent);
		}
        else {
			httpParams.setUserAgent("");
        }

        // An empty reply is allowed, so get then returns "" instead of failing.
        httpParams.setAllowEmptyResponse(true);
        httpParams.setConnectionRetries(3);
		
		// a_PostData is passed on unchanged and may be null.
		return getAsBytes(url, httpParams, a_PostData);
	}
	
	public static byte[] getAsBytes(String url, ITransportParams a_Params, byte[] a_PostData) throws IOException {
		BConnectionManager conMgr = BConnectionFactory.createConnectionManager(null, null, null, a_Params);
		
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + url);
        }
        
        int nResultLen = 0;
        try {
        	// Only the message of a SyncException carries over into the IOException below.
        	nResultLen = conMgr.sendPackage(url, a_PostData);
		}
		catch (SyncException e) {
	        if (AppConfig.DEBUG) {
	            Log.d("PHONEBOOK", TAG + "IOException: " + e.getMessage());
	        }
	        throw new IOException(e.getMessage());
		}
        
        byte[] result = conMgr.getResult();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "GET result (bytes): " + nResultLen);
        }

		return result;
	}

	/**
	 * Post binary content to an HTTP request
	 */
	public static String post(String aURL, byte[] a_Data) throws IOException {
		String sResult = "";
		// The (String) cast picks the String-agent overload; a bare null would also match the
		// ITransportParams one and not compile.
		byte[] aResult = getAsBytes(aURL, (String)null, a_Data);
		if(aResult != null && aResult.length > 0) {
			sResult = new String(aResult, 0, aResult.length);
		}

		if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "POST result: " + sResult);
        }

		return sResult;
	}
	
	
	/**
	 * Post contents to an HTTP request
	 */
	public static String post(String urlBase, Map aRequestParams, InputStream a_InputStream, String aDataContentType, String aDataParameterName, String aDataParameterFilename, String aUserAgent, String login, String password)
	throws IOException 
	{
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "POST " + urlBase + ", params=" + aRequestParams + (aUserAgent == null ? "" : (" (with userAgent=" + aUserAgent + ")")));
        }
        
        BBasicTransportParams httpParams = new BBasicTransportParams();
        httpParams.setConnectionTimeout(HTTP_TIME_OUT);
        httpParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY );
        // Unlike getAsBytes, a null agent is stored as null.
        httpParams.setUserAgent(aUserAgent);
        
    	return post(urlBase, httpParams, aRequestParams, a_InputStream, aDataContentType, aDataParameterName, aDataParameterFilename, login, password);
	}
	
	/**
	 * Post contents to an HTTP request
	 * 
	 */
	public static String post(String urlBase, BBasicTransportParams aParams, Map aRequestParams, InputStream a_InputStream, String aDataContentType, String aDataParameterName, String aDataParameterFilename, String login, String password)
	throws IOException 
	{
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "POST " + urlBase + ", params=" + aRequestParams + ")");
        }
        
        Map headers = new HashMap();
		if (login != null) {
			String credential = login + ":" + password;
			final String base64_credential = new String(Base64.encodeBase64(credential.getBytes()));
			headers.put("Authorization", "Basic "+ base64_credential);
		}

		String sResult = "";
		// This replaces any Content-Type the caller set, so the header boundary always matches the
		// body built below.
		aParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY );
		BConnectionManager conMgr = BConnectionFactory.createConnectionManager(null, null, null, aParams);
		ByteArrayOutputStream bSteam=new ByteArrayOutputStream();
		
		if(aRequestParams!=null)
		{	for(Iterator it=aRequestParams.entrySet().iterator();it.hasNext();)
			{	Map.Entry entry=(Map.Entry)it.next();
				// Item signature
				bSteam.write(POST_SEPARATOR);
				// Each parameter part is: separator line, disposition line, blank line, UTF-8
				// value, CRLF.
				bSteam.write(("Content-Disposition: form-data; name=\""+entry.getKey()+"\"\r\n\r\n").getBytes("utf-8"));
				// A value that is not a String throws ClassCastException, and a null value throws
				// NullPointerException.
				bSteam.write(((String)entry.getValue()).getBytes("utf-8"));
				bSteam.write(POST_CR_LF);
			}
		}
		if (a_InputStream != null) {
			bSteam.write(POST_SEPARATOR);
			// A null name or filename falls back to "data".
			bSteam.write(("Content-Disposition: form-data; name=\"" + (aDataParameterName==null?"data":aDataParameterName) + "\"; filename=\"" + (aDataParameterFilename==null?"data":aDataParameterFilename) + "\"\r\n").getBytes("utf-8"));
			if (aDataContentType != null) {
				bSteam.write(("Content-Type: " + aDataContentType + "\r\n").getBytes("utf-8"));
			}
			// The blank line ends the part headers; the file bytes follow directly.
			bSteam.write("\r\n".getBytes("utf-8"));
			// The whole stream is copied into memory before sending, so large inputs grow the
			// heap.
			long lFileLen = IoUtils.copy(a_InputStream, bSteam);
	        if (AppConfig.DEBUG) {
	            Log.d("PHONEBOOK", TAG + "POST fileData length: " + lFileLen + " bytes");
	        }
			// The CRLF ends the file data before the closing delimiter, because the file part does
			// not end with POST_CR_LF.
			bSteam.write(("\r\n--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));
		}
		else if (aRequestParams != null && !aRequestParams.isEmpty()) {
			// Each value already ends with CRLF, so the closing delimiter follows directly.
			bSteam.write(("--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));
		}
		// With no stream and no parameters the body stays empty and no delimiter is written.
		bSteam.flush();
		byte baData[] = bSteam.toByteArray();
		bSteam.close();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "GET " + urlBase + ")");
        }
        
        int nResultLen = 0;
        try {
        	nResultLen = conMgr.sendPackage(urlBase, baData);
		}
		catch (SyncException e) {
	        if (AppConfig.DEBUG) {
	            Log.d("PHONEBOOK", TAG + "IOException: " + e.getMessage());
	        }
	        throw new IOException(e.getMessage());
		}
        
        byte[] result = conMgr.getResult();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "GET result (bytes): " + nResultLen);
        }
		// If sendPackage reports a length of 0 or less, the method returns "" even when getResult
		// is not null.
		if(result != null && nResultLen > 0) {
			sResult = new String(result, 0, result.length);
		}

		if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "POST result: " + sResult);
        }

		return sResult;
	}

	/**
	 * Post contents to an HTTP request
	 */
	public static String post(String apUrl, BBasicTransportParams aParams)
	throws IOException 
	{
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "POST " + apUrl + ")");
        }
        
    	// All nulls give an empty body, but the params still get the multipart Content-Type.
    	return post(apUrl, aParams, null, null, null, null, null, null, null);
	}

    // statics
	static {
		// Encoding both constants once spares every post from encoding them again.
		byte[] buffer;
		try {
			// For example, the separator is "--" + POST_BOUNDARY + "\r\n" as UTF-8 bytes.
			buffer = ("--" + POST_BOUNDARY + "\r\n").getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// Never occurs
			buffer = ("--" + POST_BOUNDARY + "\r\n").getBytes();
		}
		POST_SEPARATOR = buffer;
		
		try {
			buffer = ("\r\n").getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// Never occurs
			buffer = ("\r\n").getBytes();
		}
		// POST_CR_LF closes each parameter value.
		POST_CR_LF = buffer;
	}

}
