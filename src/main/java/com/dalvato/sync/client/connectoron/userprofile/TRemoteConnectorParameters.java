/*
 * Holds the request paths that connectors append to the base server URL, grouped by resource, plus
 * a set of public fields bundling the inputs a connector call needs. BRemoteConnection builds each
 * request as base URL + path + ".xml" + query string, so every path starts with a slash and
 * carries no extension. Create, update, delete and list paths exist for each resource kind, with a
 * few extra profile and resource actions.
 */
package com.dalvato.sync.client.connectoron.userprofile;

import android.content.Context;

import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;

/** class holding the parameters for the connector
 **/
public class TRemoteConnectorParameters {
   /**
    * URI_SYNCLOGIN is the default login path; URI_LOGIN is used when a caller asks for no sync
    * login, and URI_USER_READ follows login when no user id is stored.
    */
   public static final String URI_SYNCLOGIN = "/session/synclogin";
   public static final String URI_LOGIN = "/session/login";
   public static final String URI_LOGOUT = "/session/logout";
	public static final String URI_USER_READ = "/user/read";

   public static final String URI_PROFILE_CREATE = "/profile/create";
   public static final String URI_PROFILE_UPDATE = "/profile/update";
   public static final String URI_PROFILE_DELETE = "/profile/delete";
	public static final String URI_PROFILE_LIST = "/profile/list";
	public static final String URI_PROFILE_SETRESOURCE = "/profile/set_resource";
	public static final String URI_PROFILE_SETPLACES = "/profile/set_places";
	public static final String URI_PROFILE_ADDCONTACT = "/profile/add_contact";
	public static final String URI_PROFILE_UPDATECONTACTS = "/profile/update_contacts";

	public static final String URI_TAG_CREATE = "/tag/create";
	public static final String URI_TAG_UPDATE = "/tag/update";
	public static final String URI_TAG_DELETE = "/tag/delete";
   public static final String URI_TAG_LIST = "/tag/list";
	
	public static final String URI_CONTACTPOINT_CREATE = "/contact_point/create";
   public static final String URI_CONTACTPOINT_UPDATE = "/contact_point/update";
   public static final String URI_CONTACTPOINT_DELETE = "/contact_point/delete";
   public static final String URI_CONTACTPOINT_LIST = "/contact_point/list";
	
   public static final String URI_RESOURCE_CREATE = "/resource/create";
   public static final String URI_RESOURCE_UPDATE = "/resource/update";
   public static final String URI_RESOURCE_DELETE = "/resource/delete";
   public static final String URI_RESOURCE_LIST = "/resource/list";
	public static final String URI_RESOURCE_GET = "/resource/get";
	
	public static final String URI_PLACE_CREATE = "/place/create";
	public static final String URI_PLACE_UPDATE = "/place/update";
	public static final String URI_PLACE_DELETE = "/place/delete";
	public static final String URI_PLACE_LIST = "/place/list";
	
	/**
	 * The preset paths point at composite status calls on the server, not at a preset path.
	 */
	public static final String URI_PRESET_CREATE = "/status/create_composite";
	public static final String URI_PRESET_UPDATE = "/status/update_composite";
	public static final String URI_PRESET_DELETE = "/status/delete_composite";
	public static final String URI_PRESET_LIST = "/status/list_composite";
	
   
	/**
	 * No constructor or accessors: callers set these fields directly, and nothing here checks them
	 * for null.
	 */
	public String _url;
	public String _sessionId;
	public String _login;
	public String _password;
	public Context _context;
	public Object _paramObj;
	public BSyncInfos _syncInfos;
	public ISyncEvent _syncEvent;
	public long _timeDiff;
}
