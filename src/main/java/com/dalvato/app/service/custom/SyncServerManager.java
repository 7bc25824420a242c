package com.dalvato.app.service.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/**
 * This class gives access to external sync Server Url
 */
public  class SyncServerManager {
	
	/* Debug Tag */
	private static final String TAG = "SyncServerManager - "; 
	
	/**
	 * Return the external sync Server Url
	 */
	public static String getServerUrl(Context a_Context) {
		//First try to get the servel Url with a string ressource
		String strRet = a_Context.getResources().getString(R.string.sync_server_url);
		if(TextUtils.isEmpty(strRet))
		{
			//If empty, try to get the servel Url with a static attribute of AppConfig class
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getServerUrl - set from AppConfig");
			strRet = AppConfig.SYNC_SERVER_URL;
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getServerUrl - strRet " + strRet);
		return strRet;
	}
}
