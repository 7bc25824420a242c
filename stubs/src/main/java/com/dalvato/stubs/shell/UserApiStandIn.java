package com.dalvato.stubs.shell;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ON user/session API (XML over HTTP) that app.api.ApiManager and
 * BRemoteConnection call, on 127.0.0.1. Every request is checked against the api_sig rule when a
 * signature key is set: Base64(MD5(URL-decoded(sorted query pairs without api_sig, concatenated,
 * plus the key)))); a bad or missing signature answers result -1.
 * <ul>
 * <li>/user/create.xml?app_id&amp;login&amp;password&amp;first_name&amp;last_name&amp;...: creates the user
 * (result 0); an existing login answers 1 "user already exists", a missing login or password 2.</li>
 * <li>/session/password_remind.xml?app_id&amp;contact_point: 0 for a known login, 3 "unknown contact
 * point" otherwise.</li>
 * <li>/session/synclogin.xml and /session/login.xml?login&amp;password: 0 with a session id, the
 * current date and the user id for a known login and password, -10000 otherwise.</li>
 * <li>/user/read.xml;jsessionid=..: the user id of the session.</li>
 * </ul>
 * Answers are &lt;on api=".." call=".."&gt;&lt;result&gt;code&lt;/result&gt;&lt;error&gt;text&lt;/error&gt;...&lt;/on&gt;.
 * Run: java com.dalvato.stubs.shell.UserApiStandIn [port [key]].
 */
public class UserApiStandIn
{
	public static final int DEFAULT_PORT = 18095;

	private final HttpServer mServer;
	private final String mKey;
	/** login -> password */
	private final Map<String, String> mUsers = new HashMap<String, String>();
	/** session id -> login */
	private final Map<String, String> mSessions = new HashMap<String, String>();
	private final List<String> mReminded = new ArrayList<String>();

	/**
	 * @param a_Key the SignatureMD5 key of the app; null or empty checks no signature.
	 */
	public UserApiStandIn(int a_Port, String a_Key) throws IOException
	{
		mKey = a_Key;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", a_Port), 0);
		mServer.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange a_Exchange) throws IOException
			{
				InputStream in = a_Exchange.getRequestBody();
				while (in.read() != -1) { }
				byte[] body = answer(a_Exchange.getRequestURI().getRawPath(),
						a_Exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
				a_Exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				a_Exchange.sendResponseHeaders(200, body.length);
				OutputStream out = a_Exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	/** @return the base url (for the app's SyncServerApiUrl setting) */
	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Adds a known user. */
	public synchronized void addUser(String a_Login, String a_Password)
	{
		mUsers.put(a_Login, a_Password);
	}

	/** @return whether a user with this login and password exists */
	public synchronized boolean hasUser(String a_Login, String a_Password)
	{
		return a_Password.equals(mUsers.get(a_Login));
	}

	/** @return the contact points a password reminder was sent to */
	public synchronized List<String> getReminded()
	{
		return new ArrayList<String>(mReminded);
	}

	public void stop()
	{
		mServer.stop(0);
	}

	synchronized String answer(String a_Path, String a_Query) throws IOException
	{
		String path = a_Path;
		String session = null;
		int semicolon = path.indexOf(";jsessionid=");
		if (semicolon >= 0)
		{
			session = path.substring(semicolon + ";jsessionid=".length());
			path = path.substring(0, semicolon);
		}
		String api = path.startsWith("/user/") ? "user" : "session";
		String call = path.substring(path.lastIndexOf('/') + 1).replace(".xml", "");
		Map<String, String> args = new HashMap<String, String>();
		List<String> pairs = new ArrayList<String>();
		String signature = null;
		if (a_Query != null)
		{
			for (String pair : a_Query.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				if ("api_sig".equals(name))
				{
					signature = value;
				}
				else
				{
					pairs.add(pair);
					args.put(name, value);
				}
			}
		}
		if (mKey != null && mKey.length() > 0 && !signature(pairs).equals(signature))
		{
			return reply(api, call, "-1", "bad signature", "");
		}

		String login = args.get("login");
		String password = args.get("password");
		if ("create".equals(call))
		{
			if (login == null || login.length() == 0 || password == null || password.length() == 0)
				return reply(api, call, "2", "login and password are required", "");
			if (mUsers.containsKey(login))
				return reply(api, call, "1", "user already exists", "");
			mUsers.put(login, password);
			return reply(api, call, "0", "", "");
		}
		if ("password_remind".equals(call))
		{
			String contactPoint = args.get("contact_point");
			if (contactPoint == null || !mUsers.containsKey(contactPoint))
				return reply(api, call, "3", "unknown contact point", "");
			mReminded.add(contactPoint);
			return reply(api, call, "0", "", "");
		}
		if ("synclogin".equals(call) || "login".equals(call))
		{
			if (login == null || password == null || !password.equals(mUsers.get(login)))
				return reply(api, call, "-10000", "bad login or password", "");
			String sid = "s" + (mSessions.size() + 1);
			mSessions.put(sid, login);
			return reply(api, call, "0", "", "<session-id>" + sid + "</session-id><currentdate>"
					+ System.currentTimeMillis() + "</currentdate><user-id>" + userId(login) + "</user-id>");
		}
		if ("read".equals(call) && session != null && mSessions.containsKey(session))
		{
			return reply(api, call, "0", "", "<user><id>" + userId(mSessions.get(session)) + "</id></user>");
		}
		return reply(api, call, "4", "unknown call", "");
	}

	private int userId(String a_Login)
	{
		return new ArrayList<String>(mUsers.keySet()).indexOf(a_Login) + 1;
	}

	private String signature(List<String> a_Pairs) throws IOException
	{
		List<String> sorted = new ArrayList<String>(a_Pairs);
		Collections.sort(sorted);
		StringBuilder text = new StringBuilder();
		for (String pair : sorted)
			text.append(pair);
		text.append(mKey);
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return Base64.getEncoder().encodeToString(md5.digest(URLDecoder.decode(text.toString(), "UTF-8").getBytes()));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	private static String reply(String a_Api, String a_Call, String a_Result, String a_Error, String a_More)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><on api=\"" + a_Api + "\" call=\"" + a_Call + "\"><result>"
				+ a_Result + "</result><error>" + a_Error + "</error>" + a_More + "</on>";
	}

	public static void main(String[] a_Args) throws IOException
	{
		int port = a_Args.length > 0 ? Integer.parseInt(a_Args[0]) : DEFAULT_PORT;
		UserApiStandIn server = new UserApiStandIn(port, a_Args.length > 1 ? a_Args[1] : "");
		System.out.println("user API stand-in on " + server.getUrl());
	}
}
