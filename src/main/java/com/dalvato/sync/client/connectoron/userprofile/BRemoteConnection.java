/*
 * Logs a user into a sync server over HTTP and reads the XML replies through a small state
 * machine. Each request goes through send, which appends an MD5 signature to the query string,
 * posts the URL on the shared connection and feeds the reply bytes to the parser. The parser calls
 * back startElement, dataElement and endElement, which fill the session id, user id, result code,
 * error message and clock offset fields. open runs the login call and, when no user id is stored
 * locally, a user read that carries the session id; login then copies the session id and offset
 * into a new session object and closes the connection, which nothing here reopens.
 */
package com.dalvato.sync.client.connectoron.userprofile;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.api.ApiManager;
import com.dalvato.provider.UserTools;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineserver.IRemoteConnector;
import com.dalvato.sync.client.engine.engineserver.IRemoteSession;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;
import com.dalvato.tools.BHttpUtilsConnection;
import com.dalvato.utils.BUtils;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acts as both connector and parser callback, so the parser built in the constructor writes
 * straight into this object's fields; those fields outlive each request and are only partly reset
 * between requests.
 */
public class BRemoteConnection implements IRemoteConnector, IXmlEvent {
	private static final boolean LOG_ON = false;
	private static final String TAG = "#SYNCPROFILE# BRemoteConnection ";
	/**
	 * Query parameter name under which addSignatureMD5 appends the signature.
	 */
	private static final String SIGNATURE_PARAMETER = "api_sig";

	// espace d'etat -----------------------------------------------------------
	private static final int ITEM_NONE = 0;
	/**
	 * Parser states: each one names the element whose text the next dataElement call stores; in
	 * ITEM_NONE and ITEM_USER text is ignored.
	 */
	private static final int ITEM_SESSION = ITEM_NONE + 1;
	private static final int ITEM_DATE = ITEM_SESSION + 1;
	private static final int ITEM_RESULT = ITEM_DATE + 1;
	private static final int ITEM_USER = ITEM_RESULT + 1;
	private static final int ITEM_USERID = ITEM_USER + 1;
	private static final int ITEM_ERROR = ITEM_USERID + 1;

	// Xml parser --------------------------------------------------------------
	protected BXmlParser _xmlParser;
	/**
	 * Set by startElement from the element name, consumed by dataElement, which usually returns it
	 * to ITEM_NONE.
	 */
	private int xmlState;
	/**
	 * Server clock minus local clock in milliseconds, set when a currentdate element is read; a
	 * server time of 1000500 against a local 1000000 gives 500.
	 */
	private long _timeDiff;
	private String _sessionID = "";
	/**
	 * Code from the last result element: 0 passes send quietly, -10000 is logged without throwing,
	 * any other value makes send throw.
	 */
	private int _result = 0;
	private String _userID = "";
	private String _xmlErrorMessage = "";

	// Connection
	protected BHttpUtilsConnection _connexion = new BHttpUtilsConnection();
	/**
	 * Base server URL; the paths from TRemoteConnectorParameters are appended to it.
	 */
	protected String _url;

	// Constructor -------------------------------------------------------------
	public BRemoteConnection(String url) {

		// The connection is opened at construction, so posting needs no separate open step.
		_connexion.open();
		xmlState = ITEM_NONE;
		// The parser gets this object as its event handler, so parsing updates the fields below.
		_xmlParser = new BXmlParser(this);
		_url = url;
	}

	public String getUserId() {
		return _userID;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the connection if the caller never called close.
		close();
		super.finalize();
	}

	public String getErrorMessage() {
		return _xmlErrorMessage;
	}

	@Override
	public void close() {
		// The null check makes close safe to call twice; after the first call send has no
		// connection to post on.
		if (_connexion != null) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "CLOSE CONNEXION");
			_connexion.close();
			_connexion = null;
		}
	}

	// interface IRemoteConnector ----------------------------------------------
	/**
	 * Fonction de test du login du user
	 * 
	 * @param context
	 * @param oAuthentification
	 * @param oProperties
	 * @return int --> valeur non nulle si erreur sinon valeur nulle
	 * @throws com.dalvato.sync.client.engine.engineclient.SyncException
	 */
	public int loginTest(Context context,
			java.util.Map<String, String> oAuthentification,
			java.util.Map<String, ?> oProperties) throws SyncException {

		String sLogin = oAuthentification.get("login");
		String sPassword = oAuthentification.get("password");

		// Reset so that a reply without a result element reads as 0 rather than the previous
		// call's code.
		_result = 0;
		_xmlErrorMessage = "";
		// With either credential missing no request is sent and 0 is returned.
		if (sLogin != null && sPassword != null) {

			String sUri = _url;

			if (AppConfig.ENABLE_HTTPS) {
				sUri = ApiManager.convertUrlToHttps(sUri);
			}
			// Unlike open, this URL always uses the synclogin path and adds no sync=true
			// parameter.
			sUri += TRemoteConnectorParameters.URI_SYNCLOGIN + ".xml?app_id=" + AppConfig.APP_ID
					+ "&login=" + URLEncoder.encode(sLogin) + "&password="
					+ URLEncoder.encode(sPassword);
			// send throws for any code other than 0 and -10000, so loginTest returns only one of
			// those two.
			send(sUri, null);
		}

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "LOGINTEST : result="
					+ _result + " userID=" + _userID);
		return _result;
	}

	/**
	 * Fonction de login du user
	 */
	public IRemoteSession login(Object oContext,
			java.util.Map<String, String> oAuthentification,
			java.util.Map<String, ?> oProperties) throws SyncException {
		return login(oContext, oAuthentification, oProperties, false);
	}

	public IRemoteSession login(Object oContext,
			java.util.Map<String, String> oAuthentification,
			java.util.Map<String, ?> oProperties, boolean noSyncLogin)
			throws SyncException {

		BRemoteSession session = new BRemoteSession(_url);

		String sLogin = oAuthentification.get("login");
		String sPassword = oAuthentification.get("password");

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "LOGIN : login='"
					+ sLogin + "' password='***'");
		// The cast requires an android Context; failures from open reach the caller, and close
		// below is then skipped.
		open((Context) oContext, sLogin, sPassword, noSyncLogin);
		// Don't catch exception to raise to know why login failed

		// Returning values
		session.setSessionId(_sessionID);
		session.setTimeDiff(_timeDiff);

		// Closing after every successful login means this connector cannot issue further requests.
		close();

		return session;
	}

	/** not implemented */
	public void calculateTimeDiff(String login, String password)
			throws SyncException {
	}

	// XML connections ---------------------------------------------------------
	/**
	 * send request to the server and receive the result
	 * 
	 * @param a_Uri
	 *            url of the request
	 * @param a_Data
	 * @throws SyncException
	 */
	protected void send(String a_Uri, byte[] a_Data) throws SyncException {
		byte[] pRes = null;
		_xmlErrorMessage = "";
		try {
			// The signature is computed over the full URL, including its query string, before
			// posting.
			String sigUrl = addSignatureMD5(a_Uri);

			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "URL + SIGNATURE = "
						+ sigUrl);

			pRes = _connexion.post(sigUrl, a_Data);
		} catch (IOException oE) {
			// Every IO failure becomes the same connection error; the cause is not kept.
			throw new SyncException(SyncException.CONNECTION_ERROR);
		}
		// A null reply body is reported as SyncException code 7.
		if (pRes == null) {
			throw new SyncException(7);
		}

		ByteArrayInputStream byteIs = new ByteArrayInputStream(pRes);

		try {
			// Parsing drives the callbacks below, which overwrite _result, _sessionID, _userID and
			// the other fields.
			_xmlParser.parseStream(byteIs);
		} catch (XmlParserException oE) {
			// reponse non lisible
			throw new SyncException(SyncException.ITEM_PARSING_ERROR);
		}
		// Only 0 and -10000 return normally; callers decide what -10000 means: open throws,
		// loginTest returns it.
		switch (_result) {
		case -10000:
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK",
						TAG
								+ "SERVER ERROR: login incorrect or test login failed");
			break;
		case 0:
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "SERVER RESULT OK");
			break;
		default:
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "SERVER ERROR = "
						+ _result);
			throw new SyncException(16);
		}
	}

	/**
	 * open the connection to the server
	 * 
	 * @param context
	 * @param login
	 * @param password
	 * @throws SyncException
	 */
	public void open(Context context, String login, String password)
			throws SyncException {
		open(context, login, password, false);
	}

	public void open(Context context, String login, String password,
			boolean noSyncLogin) throws SyncException {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "OPEN CONNECTION");
		// The synclogin path is the default; noSyncLogin switches to the plain login path.
		String uri = TRemoteConnectorParameters.URI_SYNCLOGIN;

		if (noSyncLogin) {
			uri = TRemoteConnectorParameters.URI_LOGIN;
		}

		String loginUrl = _url;
		// Only the login step is switched to HTTPS; the user read in step 2 uses _url unchanged.
		if (AppConfig.ENABLE_HTTPS) {
			loginUrl = ApiManager.convertUrlToHttps(loginUrl);
		}
		// Step 1: Login
		uri = loginUrl + uri + ".xml?app_id=" + AppConfig.APP_ID + "&login="
				+ URLEncoder.encode(login) + "&password="
				+ URLEncoder.encode(password) + "&sync=true";
		_result = 0;
		send(uri, null);
		// send lets -10000 through, so open turns it into the same code 16 failure used for other
		// server errors.
		if (_result == -10000) {
			throw new SyncException(16);
		}

		// Step 2: Check if userid is not in database
		String userId = UserTools.getUserId(context.getContentResolver());
		// A missing stored id or the literal string "-1L" triggers a user read, whose user-id or
		// user/id element fills _userID.
		if (userId == null || userId.equals("-1L")) {
			// The session id sits in a ;jsessionid path parameter before '?', so the signature,
			// built only from the text after '?', covers app_id alone.
			uri = _url + TRemoteConnectorParameters.URI_USER_READ + ".xml;jsessionid=" + _sessionID
					+ "?app_id=" + AppConfig.APP_ID;
			send(uri, null);
		}
	}

	// interface IXmlEvent -----------------------------------------------------

	public void dataElement(String a_Data) {
		switch (xmlState) {
		case ITEM_RESULT:
			// Integer.valueOf throws NumberFormatException on non-numeric text, and nothing here
			// catches it.
			_result = Integer.valueOf(a_Data).intValue();
			xmlState = ITEM_NONE;
			break;
		case ITEM_USERID:
			if (AppConfig.DEBUG)
				Log.i("PHONEBOOK", TAG
						+ "XML dataElement : USERID = " + a_Data);
			_userID = a_Data;
			xmlState = ITEM_NONE;
			break;
		case ITEM_ERROR:
			_xmlErrorMessage = a_Data;
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG
						+ "LOGIN : error message = " + _xmlErrorMessage);
			// The state is left at ITEM_ERROR, so each further text chunk overwrites the message
			// until endElement resets the state.
			break;
		case ITEM_SESSION:
			_sessionID = a_Data;
			xmlState = ITEM_NONE;
			break;
		case ITEM_DATE:
			// calculate the time diff between CLIENT and SERVER
			long serverDate = BUtils.toLong(a_Data);
			long localDate = System.currentTimeMillis();
			// Positive when the server clock is ahead of the device.
			_timeDiff = serverDate - localDate;
			if (AppConfig.DEBUG)
				Log.i("PHONEBOOK", TAG
						+ "CALCULATE TIME DIFF BETWEEN CLIENT AND SERVER : localDate="
						+ localDate + " serverDate=" + serverDate + " diff="
						+ _timeDiff);
			xmlState = ITEM_NONE;
			break;
		}
	}

	/**
	 * The element name is ignored; only the current state decides the transition.
	 */
	public void endElement(String a_Name) {
		switch (xmlState) {
		case ITEM_USERID:
			// dataElement already resets the state to ITEM_NONE after storing the id, so this case
			// applies only when the id element delivered no text; the next closing tag then
			// returns to ITEM_NONE.
			xmlState = ITEM_USER; // cloture de l'item user
			break;
		case ITEM_NONE:
			break;
		default:
			xmlState = ITEM_NONE;
		}
	}

	/**
	 * Element names are matched only in ITEM_NONE, plus id in ITEM_USER; tags opened while another
	 * state is pending are ignored.
	 */
	public void startElement(String a_Name, java.util.Map a_Attributs) {
		switch (xmlState) {
		case ITEM_USER:
			if (a_Name.equalsIgnoreCase("id")) {
				xmlState = ITEM_USERID;
			}
			break;
		case ITEM_NONE:
			if (a_Name.equalsIgnoreCase("on")) {
				// Both the api and call attributes are dereferenced directly, so an on element
				// must carry them.
				if (((String) a_Attributs.get("api")).equalsIgnoreCase("session")) {
					// The session id comes from an attribute for both synclogin and login calls; a
					// session-id element can also set it through dataElement.
					if (((String) a_Attributs.get("call")).equalsIgnoreCase("synclogin")) {
						_sessionID = (String) a_Attributs.get("sessionid");
						if (AppConfig.DEBUG)
							Log.d("PHONEBOOK", TAG
									+ "SESSION_ID=" + _sessionID);
					} else if (((String) a_Attributs.get("call")).equalsIgnoreCase("login")) {
						_sessionID = (String) a_Attributs.get("sessionid");
						if (AppConfig.DEBUG)
							Log.d("PHONEBOOK", TAG
									+ "SESSION_ID=" + _sessionID);
					}
				}
			} else if (a_Name.equalsIgnoreCase("session-id")) {
				xmlState = ITEM_SESSION;
			} else if (a_Name.equalsIgnoreCase("currentdate")) {
				xmlState = ITEM_DATE;
			} else if (a_Name.equalsIgnoreCase("result")) {
				xmlState = ITEM_RESULT;
			} else if (a_Name.equalsIgnoreCase("error")) {
				xmlState = ITEM_ERROR;
			}

			// debut traitement item User
			else if (a_Name.equalsIgnoreCase("user")) {
				xmlState = ITEM_USER;
			}
			else if (a_Name.equalsIgnoreCase("user-id")) {
				xmlState = ITEM_USERID;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Add a signature on a client/server request
	 * 
	 * @param a_Uri
	 *            url to sign
	 * @return url avec la signature attached if any
	 */
	public static String addSignatureMD5(String a_Uri) {

		String sigUrl = a_Uri;
		// With MD5 auth disabled the URL is returned unchanged.
		if (AppConfig.ENABLE_AUTH_MD5) {

			String signature = getSignature(sigUrl);

			// A null or empty signature, from a URL without '?' or a missing MD5 algorithm, leaves
			// the URL unsigned.
			if (signature != null && !signature.equalsIgnoreCase("")) {
				// The Base64 signature can contain '+', '/' and '=', hence the encoding.
				sigUrl += "&" + SIGNATURE_PARAMETER + "="
						+ URLEncoder.encode(signature);
			}
		}
		return sigUrl;

	}

	/**
	 * Calcul la signature MD5 pour une url requete au serveur
	 * 
	 * @param a_url
	 * @return Calculated MD5 or null if error
	 */
	private static String getSignature(String a_url) {
		String md5 = null;

		if (AppConfig.DEBUG)
			Log.i("PHONEBOOK", TAG
					+ "getSignature of : '" + a_url + "'");

		// Cut the url
		String[] result = a_url.split("\\?");

		if (result != null && result.length > 0) {
			// Only the text between the first and second '?' is signed; for "h/x.xml?b=2&a=1" the
			// pairs are "b=2" and "a=1".
			if (result.length > 1) { // Si on a bien des arguments

				// Cut the arguments
				String[] args_string = result[1].split("\\&");

				// Put in a list
				List<String> args = new ArrayList<String>();

				if (args_string != null) {
					for (int i = 0; i < args_string.length; i++) {
						args.add(args_string[i]);
					}
				}

				// Sort the arguments
				Collections.sort(args);

				// Concat the arguments
				String append = "";
				// Pairs are sorted as whole "name=value" strings and joined with no separator, so
				// the example gives "a=1b=2"; the key is appended and the whole string
				// URL-decoded.
				for (int i = 0; i < args.size(); i++) {
					append += args.get(i);
				}

				// Add the key and decode
				append = URLDecoder.decode(append + AppConfig.SIGNATURE_MD5KEY);

				// Compute the MD5

				try {
					MessageDigest m = MessageDigest.getInstance("MD5");
					// getBytes uses the platform default charset.
					byte[] digest = m.digest(append.getBytes());
					// The 16-byte digest becomes a 24-character Base64 string.
					md5 = new String(Base64.encodeBase64(digest));

				} catch (NoSuchAlgorithmException e) {
					// A null result makes addSignatureMD5 send the URL unsigned.
					md5 = null;
					e.printStackTrace();
				}

			}
		}

		if (md5 == null && AppConfig.DEBUG)
			Log.i("PHONEBOOK", TAG + "MD5 = " + md5);

		return md5;
	}
}
