/*
 * Wraps XCAP calls to an XDMS for one user identity. The constructor reads the server address and
 * XCAP root from the "rcs" shared preferences once. After that, each network method builds a
 * document path relative to that root, creates its own XcapClient (normally with the stored login
 * and password) and sends one XcapRequest. Reads cover the capabilities document, the
 * resource-lists index, the rcs buddy list and another user's status icon. Writes create or delete
 * the resource-lists index, rls-services index and pres-rules documents from raw resource
 * templates, edit single list entries and upload the user's status icon. Most failures are logged
 * and become null or false, except 404 in resourceLists and replaceEntry (RlsCallException) and
 * any setPhoto failure (rethrown).
 */
package com.dalvato.service.rcs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.IoUtils;
import org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class RlsCall {
    /**
     * Prefix added to the message text of most log calls; the log tag itself is "PHONEBOOK",
     * except in the template-loading blocks, which log under "xcapclientactivity" without this
     * prefix.
     */
    private static final String TAG = RlsCall.class.getSimpleName() + " - ";

    /**
     * Path segments are joined with SEPARATOR into paths relative to mXcapRoot, for example
     * RESOURCE_LISTS + USERS + login + "/index" gives "resource-lists/users/<login>/index". Each
     * segment already ends in a slash, so they can be appended back to back.
     */
    private static final String RESOURCE_LISTS = "resource-lists/";

    private static final String RLS_SERVICES = "rls-services/";

    private static final String PRES_CONTENT = "org.openmobilealliance.pres-content/";

    private static final String PRES_RULES = "org.openmobilealliance.pres-rules/";

    private static final String SEPARATOR = "/";

    private static final String USERS = "users/";

    /**
     * Content types passed to each XcapRequest; each method picks the one matching the document or
     * element kind it reads or writes.
     */
    private static final String CONTENT_TYPE_RESSOURCE_LISTS = "application/resource-lists+xml";

    private static final String CONTENT_TYPE_RLS_LISTS = "application/rls-services+xml";

    private static final String CONTENT_TYPE_ELEMENT = "application/xcap-el+xml";

    private static final String CONTENT_TYPE_PRES_CONTENT = "application/vnd.oma.pres-content+xml";

    private static final String CONTENT_TYPE_PRES_RULES = "application/auth-policy+xml";

    /**
     * Sent carrying a previously seen etag: conditionally in resourceLists, always in
     * checkBuddyList.
     */
    private static final String HEADER_NO_MATCH = "If-None-Match";

    /**
     * Header name read with getFirstHeader on responses; its value is what the methods hand back
     * as the etag.
     */
    private static final String HEADER_ETAG = "etag";

    private static final String RCS_BUDDY_LIST = "rcs";

    private static final String RCS_BLOCKED_LIST = "rcs_blockedcontacts";

    private static final String RCS_REVOKED_LIST = "rcs_revokedcontacts";

    /**
     * Document path below PRES_CONTENT + USERS + login where setPhoto stores the user's status
     * icon.
     */
    private static final String STATUS_ICON = "oma_status-icon/rcs_status_icon";

    /**
     * Separates the document path from the node path inside that document, as in
     * ".../index/~~/resource-lists/list...".
     */
    private static final String NODE_SELECTOR = "/~~/";

    private static final String LIST = "list";

    private static final String ENTRY = "entry";

    /**
     * Placeholders replaced in the raw template documents before they are PUT by the create
     * methods: host, login, URL-encoded login and, in createResourceIndex only, "+" plus the
     * extracted MSISDN.
     */
    private static final String CONF_HOST = "@@@HOST@@@";

    private static final String CONF_SIP_URI = "@@@SIP-URI@@@";

    private static final String CONF_ENCODED_SIP_URI = "@@@ENCODED-SIP-URI@@@";

    private static final String CONF_MSISDN = "@@@MSISDN@@@";

    /**
     * Same value as RCS_BUDDY_LIST; used by getBuddyList as the list name and by checkBuddyList as
     * the document name.
     */
    private static final String BUDDY_LIST = "rcs";

    /**
     * Base passed to every XcapClient except the one in getPhoto. It ends with a slash, so the
     * relative paths built below start without one.
     */
    private String mXcapRoot;

    /**
     * Scheme, ip and optional port with no trailing slash. It is substituted for CONF_HOST in
     * templates and used by getPhoto to decide whether a URL points at this server.
     */
    private String mHost;

    /**
     * User identity used three ways: as a path segment, as the credential user name, and as the
     * user argument of each XcapRequest (except checkBuddyList and getPhoto, which pass the
     * caller's identity).
     */
    private String mLogin;

    private String mPassword;

    /**
     * Constructor
     * 
     * @param a_Login XUI
     * @param a_Password password
     */
    public RlsCall(Context context, String a_Login, String a_Password) {
        // Credentials are kept as given and sent with every request built from this instance
        // (getPhoto only for URLs on the configured host).
        mLogin = a_Login;
        mPassword = a_Password;
        // Values come from the private "rcs" preferences file; any missing key falls back to the
        // AppConfig defaults, so the constructor never needs the keys to exist.
        SharedPreferences preferences = context.getSharedPreferences("rcs",
                Context.MODE_PRIVATE);
        String ip = preferences.getString("xdms_ip",
                AppConfig.RCS_DEFAULT_XDMS_IP);
        String port = preferences.getString("xdms_port",
                AppConfig.RCS_DEFAULT_XDMS_PORT);
        if (!(ip.trim()).startsWith("http://") && !(ip.trim()).startsWith("https://"))
            ip = "http://" + ip;
        // Port 80 is left out of the host string, while any other port is appended after a colon:
        // port "8080" appends ":8080", port "80" appends nothing.
        mHost = ip + ((port.equals("80")) ? "" : ":" + port);
        String root = preferences.getString("xcap_root",
                AppConfig.RCS_DEFAULT_XCAP_ROOT);
        // With root "services" the base becomes mHost + "/services/", and request paths such as
        // "resource-lists/users/<login>/index" are relative to it.
        mXcapRoot = mHost + SEPARATOR + root + SEPARATOR;
    }

    /**
     * Get the XUI
     * 
     * @return a_Login XUI
     */
    public String getSipUri() {
        // Returns the login given to the constructor, unchanged.
        return mLogin;
    }

    /**
     * Any id other than 1, 2 or 3 yields null, which makes replaceEntry and deleteEntry skip the
     * request and return null.
     */
    private String getListName(int a_ListId) {
        String listName = null;
        switch (a_ListId) {
            case 1:
                listName = RCS_BUDDY_LIST;
                break;

            case 2:
                listName = RCS_BLOCKED_LIST;
                break;

            case 3:
                listName = RCS_REVOKED_LIST;
                break;
        }
        return listName;
    }

    /**
     * GET capabilities
     * 
     * @return xml content
     */
    public String getCap(String[] a_Etag) {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        String content = null;

        // Fixed path to the server's global capabilities document; it does not depend on the
        // login.
        buffer.append("xcap-caps/global/index");
        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_RESSOURCE_LISTS,
                null, mLogin, XcapRequest.Operation.FETCH);

        try {
            // Request and response headers are dumped only when AppConfig.DEBUG is set; the
            // request is unaffected either way.
            if (AppConfig.DEBUG) {
                Map<String, List<String>> header = request.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                        for (String value : entry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "request header, name = "
                                    + entry.getKey() + ", value = " + value);
                        }
                    }
                }
            }
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                Map<String, List<String>> header = response.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                        for (String value : entry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "response header, name = "
                                    + entry.getKey() + ", value = " + value);
                        }
                    }
                }
            }

            // The etag is written only into slot 0, and only when the caller passes a non-empty
            // array; a null or empty array just skips it.
            if ((a_Etag != null) && (a_Etag.length > 0)) {
                a_Etag[0] = response.getFirstHeader(HEADER_ETAG);
            }

            // If send throws, content stays null, so a null return means the request failed rather
            // than an empty document.
            content = response.getContent();

        } catch (XcapException e) {
            Log.e("PHONEBOOK", TAG, e);
        }
        return (content);
    }

    /**
     * GET xcap:/resource-lists/users/<XUI>/index
     * 
     * @param a_LastEtag Last parsed etag
     * @param a_NewEtags Output etag
     * @return the resource lists, or null if the response could not be parsed
     * @throws RlsCallException
     */
    public TListEntry[] resourceLists(String a_LastEtag, String[] a_NewEtags)
            throws RlsCallException {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        TListEntry[] list = null;

        // Path of the whole resource-lists index document for this login.
        buffer.append(RESOURCE_LISTS).append(USERS).append(mLogin).append(SEPARATOR)
                .append("index");
        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_RESSOURCE_LISTS,
                null, mLogin, XcapRequest.Operation.FETCH);

        // A null or empty etag sends an unconditional fetch, so the first call after startup
        // always asks for the full document.
        if ((a_LastEtag != null) && (a_LastEtag.length() > 0)) {
            request.addHeader(HEADER_NO_MATCH, a_LastEtag);
        }
        try {
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
            }

            // A missing document is reported as RlsCallException(404) instead of as a null result,
            // so callers can tell it apart from a parse failure or send error.
            if (response.getStatus() == 404) {
                throw new RlsCallException(404);
            }

            // The etag is stored before parsing, so the caller receives the new etag even when
            // parseResponse fails and null is returned.
            if ((a_NewEtags != null) && (a_NewEtags.length > 0)) {
                a_NewEtags[0] = response.getFirstHeader(HEADER_ETAG);
            }

            ResourceListsParser parser = new ResourceListsParser();
            // The parser's lists are returned only when parseResponse reports success; otherwise
            // list stays null.
            if (response.parseResponse(parser)) {
                list = parser.getResourceLists();
            }
        } catch (XcapException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (list);
    }

    /**
     * GET xcap:/resource-lists/users/<XUI>/index/~~/resource-lists/list[@name="rcs"]
     * 
     * @param a_Etag an etag array
     * @return the RLS entries returned by XDMS
     */
    public TRlsEntries getBuddyList(String[] a_Etag) {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        TRlsEntries entries = null;

        // Same index document as resourceLists, narrowed by the node selector to the single list
        // named BUDDY_LIST.
        buffer.append(RESOURCE_LISTS).append(USERS).append(mLogin).append(SEPARATOR)
                .append("index");
        buffer.append(NODE_SELECTOR).append(RESOURCE_LISTS).append(LIST);
        // URL-encoded [@name="rcs"]
        buffer.append("%5B%40name%3D%22").append(BUDDY_LIST).append("%22%5D");

        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_RESSOURCE_LISTS,
                null, mLogin, XcapRequest.Operation.FETCH);

        try {
            if (AppConfig.DEBUG) {
                Map<String, List<String>> header = request.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                        for (String value : entry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "request header, name = "
                                    + entry.getKey() + ", value = " + value);
                        }
                    }
                }
            }
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                Map<String, List<String>> header = response.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                        for (String value : entry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "response header, name = "
                                    + entry.getKey() + ", value = " + value);
                        }
                    }
                }
            }

            if ((a_Etag != null) && (a_Etag.length > 0)) {
                a_Etag[0] = response.getFirstHeader(HEADER_ETAG);
            }

            // Entries are parsed into a fresh collection and handed back only if parsing succeeds,
            // so a failed parse returns null rather than a partial list.
            TRlsEntries parsed = new TRlsEntries();
            RlsParserEntries parser = new RlsParserEntries(parsed);
            if (response.parseResponse(parser)) {
                if (AppConfig.DEBUG) {
                    for (TRlsEntry entry : parsed) {
                        Log.d("PHONEBOOK", TAG + "entry = " + entry.toString());
                    }
                }
                entries = parsed;
            }
        } catch (XcapException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (entries);
    }

    /**
     * GET xcap:/resource-lists/users/<XUI>/<BUDDY-LIST> with HEADER If-None-Match
     * 
     * @param a_Xui member identity
     * @param a_LastEtag Last parsed etag
     * @param a_NewEtags Output etag
     * @return the list of members returned by XDMS
     */
    public TRlsEntries checkBuddyList(String a_Xui, String a_LastEtag, String[] a_NewEtags) {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        TRlsEntries entries = null;

        // Unlike getBuddyList, this addresses the user a_Xui and uses BUDDY_LIST as a whole
        // document name ("resource-lists/users/<a_Xui>/rcs") with no node selector; the
        // credentials are still this instance's login and password.
        buffer.append(RESOURCE_LISTS).append(USERS).append(a_Xui).append(SEPARATOR)
                .append(BUDDY_LIST);

        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_RESSOURCE_LISTS,
                null, a_Xui, XcapRequest.Operation.FETCH);
        // The header is added with a_LastEtag in every case here, with no check for null or empty.
        request.addHeader(HEADER_NO_MATCH, a_LastEtag);

        try {

            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
            }

            // Slot 0 of a_NewEtags receives the response etag before parsing, as in resourceLists.
            if ((a_NewEtags != null) && (a_NewEtags.length > 0)) {
                a_NewEtags[0] = response.getFirstHeader(HEADER_ETAG);
            }

            TRlsEntries parsed = new TRlsEntries();

            RlsParserEntries parser = new RlsParserEntries(parsed);
            if (response.parseResponse(parser)) {
                if (AppConfig.DEBUG) {
                    for (TRlsEntry entry : parsed) {
                        Log.d("PHONEBOOK", TAG + "entry = " + entry.toString());
                    }
                }
                entries = parsed;
            }
        } catch (XcapException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (entries);
    }

    /**
     * PUT xcap:/resource-lists/users/<XUI>/index/~~/resource-lists/list[@name="<LIST>"]/entry[@uri="<URI>"]
     * 
     * @param a_ListId the RCS list id
     * @param a_Entry the member entry
     * @return the new etag if the add is successfull, null otherwise
     */
    public String replaceEntry(int a_ListId, TRlsEntry a_Entry) throws RlsCallException {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        // An unknown list id leaves listName null; no request is sent and null is returned.
        String listName = getListName(a_ListId);
        String etag = null;

        if (listName != null) {

            // Builds the entry node path. For list id 2 and uri "tel:+1" the path ends in
            // "/~~/resource-lists/list%5B@name=%22rcs_blockedcontacts%22%5D/entry%5B@uri=%22tel%3A%2B1%22%5D".
            buffer.append(RESOURCE_LISTS).append(USERS).append(mLogin).append(SEPARATOR)
                    .append("index");
            buffer.append(NODE_SELECTOR).append(RESOURCE_LISTS).append(LIST);
            buffer.append("%5B@name=%22").append(listName).append("%22%5D");
            buffer.append(SEPARATOR).append(ENTRY).append("%5B@uri=%22");
            try {
                // The uri is URL-encoded so characters such as ':' and '+' do not break the
                // attribute value; the encoding exception is caught below, logged, and leaves etag
                // null.
                buffer.append(URLEncoder.encode(a_Entry.Uri, "UTF-8"));
                buffer.append("%22%5D");

                // The body is the entry's own XML, sent with the element content type so the
                // server treats it as a single element create or replace.
                XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_ELEMENT,
                        a_Entry.toXml(), mLogin, XcapRequest.Operation.CREATE_OR_REPLACE);
                try {
                    XcapResponse response = client.send(request);

                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "version = "
                                + response.getFirstHeader(HEADER_ETAG));
                        Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                    }

                    // 404 becomes RlsCallException. Any 2xx status yields the etag, and every
                    // other status returns null without an error.
                    int status = response.getStatus();
                    if (status == 404) {
                        throw new RlsCallException(404);
                    }
                    if ((status >= 200) && (status < 300)) {
                        etag = response.getFirstHeader(HEADER_ETAG);
                    }

                } catch (XcapException ex) {
                    Log.e("PHONEBOOK", TAG, ex);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("PHONEBOOK", TAG, e);
            }
        }
        return (etag);
    }

    /**
     * DELETE xcap:/resource-lists/users/<XUI>/index/~~/resource-lists/list[@name="<LIST>"]/entry[@uri="<URI>"]
     * 
     * @param a_ListId the RCS list id
     * @param a_Uri of the member to delete
     * @return the using etag
     */
    public String deleteEntry(int a_ListId, String a_Uri) {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        // As in replaceEntry, an unknown list id sends nothing and returns null.
        String listName = getListName(a_ListId);
        String etag = null;

        if (listName != null) {

            // Builds the same entry node path as replaceEntry, keyed by the encoded a_Uri.
            buffer.append(RESOURCE_LISTS).append(USERS).append(mLogin).append(SEPARATOR)
                    .append("index");
            buffer.append(NODE_SELECTOR).append(RESOURCE_LISTS).append(LIST);
            buffer.append("%5B@name=%22").append(listName).append("%22%5D");
            buffer.append(SEPARATOR).append(ENTRY).append("%5B@uri=%22");
            try {
                buffer.append(URLEncoder.encode(a_Uri, "UTF-8"));
                buffer.append("%22%5D");

                XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_ELEMENT,
                        null, mLogin, XcapRequest.Operation.DELETE);
                try {
                    XcapResponse response = client.send(request);

                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "version = "
                                + response.getFirstHeader(HEADER_ETAG));
                        Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                    }

                    // Unlike replaceEntry, the etag is taken whatever the status, so a non-null
                    // result does not by itself mean the delete succeeded.
                    etag = response.getFirstHeader(HEADER_ETAG);

                } catch (XcapException ex) {
                    Log.e("PHONEBOOK", TAG, ex);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("PHONEBOOK", TAG, e);
            }
        }
        return (etag);
    }

    /**
     * Shared DELETE helper for the three whole-document deletes. It returns the response etag
     * whatever the status; only a send that throws leaves it null.
     */
    private String delete(String a_Url) {
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        String etag = null;

        XcapRequest request = new XcapRequest(a_Url, CONTENT_TYPE_ELEMENT,
                null, mLogin, XcapRequest.Operation.DELETE);
        try {
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
            }

            etag = response.getFirstHeader(HEADER_ETAG);

        } catch (XcapException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (etag);
    }

    /**
     * DELETE xcap:/org.openmobilealliance.pres-rules/users/<XUI>/pres-rules
     * 
     * @return the using etag
     */
    public String deletePresRules() {
        StringBuilder buffer = new StringBuilder(300);

        // Path of the pres-rules document for this login, removed through delete.
        buffer.append(PRES_RULES).append(USERS).append(mLogin).append(SEPARATOR)
                .append("pres-rules");

        return (delete(buffer.toString()));
    }

    /**
     * PUT xcap:/org.openmobilealliance.pres-rules/users/<XUI>/pres-rules
     * 
     * @return the new etag if the add is successfull, null otherwise
     */
    public String createPresRules(Context a_Context) {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        String etag = null;
        String entry;

        try {
            // Loads the pres-rules template from raw resources and replaces the placeholders
            // before any request is built.
            InputStream in = a_Context.getResources().openRawResource(R.raw.pres_rules);
            byte[] data = IoUtils.inputStreamToByteArray(in);
            // Converts the bytes with the platform default charset.
            entry = new String(data);
            entry = entry.replace(CONF_HOST, mHost);
            entry = entry.replace(CONF_SIP_URI, mLogin);
            // The encoded form uses URLEncoder, so a login "tel:+1" is inserted as "tel%3A%2B1".
            entry = entry.replace(CONF_ENCODED_SIP_URI, URLEncoder.encode(mLogin, "UTF-8"));
            Log.d("xcapclientactivity", "entry = " + entry);
        } catch (Exception e) {
            return (null);
        }

        buffer.append(PRES_RULES).append(USERS).append(mLogin).append(SEPARATOR)
                .append("pres-rules");

        // The whole document is PUT with the auth-policy content type under the pres-rules path.
        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_PRES_RULES,
                entry, mLogin, XcapRequest.Operation.CREATE_OR_REPLACE);
        try {
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                Map<String, List<String>> header = response.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> headerEntry : header.entrySet()) {
                        for (String value : headerEntry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "response header, name = "
                                    + headerEntry.getKey() + ", value = " + value);
                        }
                    }
                }
            }

            // The etag is returned whatever the status; null here comes from a send that threw.
            etag = response.getFirstHeader(HEADER_ETAG);

        } catch (XcapException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (etag);
    }

    /**
     * DELETE xcap:/rls-services/users/<XUI>/index
     * 
     * @return the using etag
     */
    public String deleteRlsIndex() {
        StringBuilder buffer = new StringBuilder(300);

        // Path of the rls-services index document for this login, removed through delete.
        buffer.append(RLS_SERVICES).append(USERS).append(mLogin).append(SEPARATOR).append("index");

        return (delete(buffer.toString()));
    }

    /**
     * PUT xcap:/rls-services/users/<XUI>/index
     * 
     * @return the new etag if the add is successfull, null otherwise
     */
    public String createRlsIndex(Context a_Context) {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        String etag = null;
        String entry;

        try {
            // Same template flow as createPresRules, using the rls_index raw resource.
            InputStream in = a_Context.getResources().openRawResource(R.raw.rls_index);
            byte[] data = IoUtils.inputStreamToByteArray(in);
            entry = new String(data);
            entry = entry.replace(CONF_HOST, mHost);
            entry = entry.replace(CONF_SIP_URI, mLogin);
            entry = entry.replace(CONF_ENCODED_SIP_URI, URLEncoder.encode(mLogin, "UTF-8"));
            Log.d("xcapclientactivity", "entry = " + entry);
        } catch (Exception e) {
            return (null);
        }

        buffer.append(RLS_SERVICES).append(USERS).append(mLogin).append(SEPARATOR).append("index");

        // PUT of the filled template as the rls-services index, with the rls-services content
        // type.
        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_RLS_LISTS,
                entry, mLogin, XcapRequest.Operation.CREATE_OR_REPLACE);
        try {
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                Map<String, List<String>> header = response.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> headerEntry : header.entrySet()) {
                        for (String value : headerEntry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "response header, name = "
                                    + headerEntry.getKey() + ", value = " + value);
                        }
                    }
                }
            }

            // The etag is returned whatever the status, as in createPresRules.
            etag = response.getFirstHeader(HEADER_ETAG);

        } catch (XcapException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (etag);
    }

    /**
     * DELETE xcap:/resource-lists/users/<XUI>/index
     * 
     * @return the using etag
     */
    public String deleteResourceIndex() {
        StringBuilder buffer = new StringBuilder(300);

        // Path of the resource-lists index document, removed through delete.
        buffer.append(RESOURCE_LISTS).append(USERS).append(mLogin).append(SEPARATOR)
                .append("index");

        return (delete(buffer.toString()));
    }

    /**
     * PUT xcap:/resource-lists/users/<XUI>/index
     * 
     * @return the new etag if the add is successfull, null otherwise
     */
    public String createResourceIndex(Context a_Context) {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        String etag = null;
        String entry = null;

        try {
            // Same template flow as the other create methods, plus the MSISDN placeholder.
            InputStream in = a_Context.getResources().openRawResource(R.raw.ressource_index);
            byte[] data = IoUtils.inputStreamToByteArray(in);
            entry = new String(data);
            entry = entry.replace(CONF_HOST, mHost);
            entry = entry.replace(CONF_SIP_URI, mLogin);
            entry = entry.replace(CONF_ENCODED_SIP_URI, URLEncoder.encode(mLogin, "UTF-8"));
            // The MSISDN placeholder becomes "+" followed by whatever RcsManager.extractMsisdn
            // returns for the login.
            entry = entry.replace(CONF_MSISDN, "+" + RcsManager.extractMsisdn(mLogin));
            if (AppConfig.DEBUG) {
                Log.d("xcapclientactivity", "entry = " + entry);
            }
        } catch (IOException io) {
            return (null);
        }

        buffer.append(RESOURCE_LISTS).append(USERS).append(mLogin).append(SEPARATOR)
                .append("index");

        // PUT of the filled template as the resource-lists index, with the resource-lists content
        // type.
        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_RESSOURCE_LISTS,
                entry, mLogin, XcapRequest.Operation.CREATE_OR_REPLACE);
        try {
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                Map<String, List<String>> header = response.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> headerEntry : header.entrySet()) {
                        for (String value : headerEntry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "response header, name = "
                                    + headerEntry.getKey() + ", value = " + value);
                        }
                    }
                }
            }

            // Returns the etag whatever the status, as in the other create methods.
            etag = response.getFirstHeader(HEADER_ETAG);

        } catch (XcapException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (etag);
    }

    /**
     * GET xcap:/resource-lists/users/<XUI>/index
     * 
     * @return true if the index exist. false otherwise.
     */
    public boolean isIndexExist() {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);
        // An XcapException from send or a 404 status makes this false. Any other response
        // that is received counts as existing.
        boolean exist = true;

        // Same document as resourceLists, fetched without If-None-Match, so only the status
        // matters.
        buffer.append(RESOURCE_LISTS).append(USERS).append(mLogin).append(SEPARATOR)
                .append("index");

        XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_RESSOURCE_LISTS,
                null, mLogin, XcapRequest.Operation.FETCH);

        try {
            if (AppConfig.DEBUG) {
                Map<String, List<String>> header = request.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                        for (String value : entry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "request header, name = " + entry.getKey()
                                    + ", value = " + value);
                        }
                    }
                }
            }
            XcapResponse response = client.send(request);
            // Set as soon as the response arrives, before the debug logging, so the result does
            // not depend on DEBUG.
            exist = (response.getStatus() != 404);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                Map<String, List<String>> header = response.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> headerEntry : header.entrySet()) {
                        for (String value : headerEntry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "response header, name = "
                                    + headerEntry.getKey() + ", value = " + value);
                        }
                    }
                }
            }
        } catch (XcapException ex) {
            exist = false;
            Log.e("PHONEBOOK", TAG, ex);
        }
        return (exist);
    }

    /**
     * PUT xcap:/org.openmobilealliance.pres-content/users/<XUI>/oma_status-icon/rcs_status_icon
     * 
     * @param a_Data
     * @param a_Etag Output Etag
     * @return The URL to the photo
     * @throws Exception
     */
    public String setPhoto(byte[] a_Data, String[] a_Etag) throws Exception {
        StringBuilder buffer = new StringBuilder(300);
        XcapClient client = new XcapClient(mXcapRoot, mLogin, mPassword);

        // The capacity is twice the photo size plus room for the XML wrapper; a null a_Data throws
        // here, before the try block.
        StringBuilder photoBuffer = new StringBuilder(a_Data.length * 2 + 300);

        try {
            // Wraps the photo in a pres-content document; the mime type is always declared as
            // image/jpeg, whatever bytes are passed.
            photoBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            photoBuffer.append("<content xmlns=\"urn:oma:xml:prs:pres-content\">");
            photoBuffer.append("<mime-type>image/jpeg</mime-type>");
            photoBuffer.append("<encoding>base64</encoding>");
            photoBuffer.append("<description>My Status Icon</description>");
            photoBuffer.append("<data>");
            // Commons-codec encodeBase64(byte[]) produces unchunked output, so the data element
            // holds one unbroken base64 string.
            photoBuffer.append(new String(Base64.encodeBase64(a_Data), "UTF-8"));
            photoBuffer.append("</data>");
            photoBuffer.append("</content>");

            // Target path is PRES_CONTENT + USERS + login + "/" + STATUS_ICON.
            buffer.append(PRES_CONTENT).append(USERS).append(mLogin).append(SEPARATOR)
                    .append(STATUS_ICON);

            XcapRequest request = new XcapRequest(buffer.toString(), CONTENT_TYPE_PRES_CONTENT,
                    photoBuffer.toString(), mLogin, XcapRequest.Operation.CREATE_OR_REPLACE);
            request.setIntendedMode(true);
            XcapResponse response = client.send(request);

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "version = " + response.getFirstHeader(HEADER_ETAG));
                Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                Map<String, List<String>> header = response.getHeaders();
                if (header != null) {
                    for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                        for (String value : entry.getValue()) {
                            Log.d("PHONEBOOK", TAG + "response header, name = "
                                    + entry.getKey() + ", value = " + value);
                        }
                    }
                }
            }

            int status = response.getStatus();
            // Any status outside 200..299 is turned into an XcapException. It is caught just
            // below, logged and rethrown, so the caller sees every failure as an exception.
            if ((status < 200) || (status > 299)) {
                throw new XcapException("Could not send photo: status=" + status);
            } else {
                // On success the etag goes to slot 0 when the array is non-empty, and the method
                // returns client.getUri(request) for the stored icon.
                if ((a_Etag != null) && (a_Etag.length > 0)) {
                    a_Etag[0] = response.getFirstHeader(HEADER_ETAG);
                }
                return (client.getUri(request));
            }

        } catch (XcapException xcapException) {
            Log.e("PHONEBOOK", TAG, xcapException);
            throw (xcapException);
        } catch (Exception exception) {
            Log.e("PHONEBOOK", TAG, exception);
            throw (exception);
        }
    }

    /**
     * GET url from other user
     * 
     */
    public byte[] getPhoto(String a_SipUri, String a_Url) {
        // Built with a null root, unlike every other call here, so a_Url is passed through as
        // given. The login and password go only with an a_Url on the configured XDMS host.
        boolean xdmsHost = (a_Url != null) && a_Url.startsWith(mHost + SEPARATOR);
        XcapClient client = new XcapClient(null, xdmsHost ? mLogin : null, xdmsHost ? mPassword : null);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getPhoto, a_SipUri = " + a_SipUri + ", a_Url = "
                    + a_Url);
        }

        byte[] data = null;

        // A null SIP URI or URL skips the request entirely and returns null.
        if ((a_SipUri != null) && (a_Url != null)) {

            try {

                // a_Url is used as given, and a_SipUri, not the login, is passed as the request's
                // user argument.
                XcapRequest request = new XcapRequest(a_Url, CONTENT_TYPE_PRES_CONTENT, null,
                        a_SipUri, XcapRequest.Operation.FETCH);
                request.setIntendedMode(true);

                if (AppConfig.DEBUG) {
                    Map<String, List<String>> header = request.getHeaders();
                    if (header != null) {
                        for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                            for (String value : entry.getValue()) {
                                Log.d("PHONEBOOK", TAG + "request header, name = "
                                        + entry.getKey() + ", value = " + value);
                            }
                        }
                    }
                }

                XcapResponse response = client.send(request);

                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "version = "
                            + response.getFirstHeader(HEADER_ETAG));
                    Log.d("PHONEBOOK", TAG + "content = " + response.getContent());
                    Map<String, List<String>> header = response.getHeaders();
                    if (header != null) {
                        for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                            for (String value : entry.getValue()) {
                                Log.d("PHONEBOOK", TAG + "response header, name = "
                                        + entry.getKey() + ", value = " + value);
                            }
                        }
                    }
                }

                int status = response.getStatus();
                // Only a 2xx response is parsed; any other status logs the response body and
                // leaves data null.
                if ((status >= 200) && (status < 300)) {
                    PhotoParser parser = new PhotoParser();
                    if (response.parseResponse(parser)) {
                        // data is set only when PhotoParser reports a successful parse, so a
                        // malformed document also yields null.
                        data = parser.getData();
                    }
                } else {
                    Log.e("PHONEBOOK", TAG + "error = " + response.getContent());
                }
            } catch (XcapException xcapException) {
                Log.e("PHONEBOOK", TAG, xcapException);
            }
        }

        return (data);
    }

}
