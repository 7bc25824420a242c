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
 * The profile API of the session's user (calls made with a jsessionid of a login need no signature):
 * <ul>
 * <li>/profile/read.xml?profile_id, /profile/list.xml: the profile(s) with the status (current activity and
 * the activities set, newest first) and the avatar; /profile/set_resource.xml?profile_id&amp;avatar sets the
 * avatar.</li>
 * <li>/contact/list.xml, /contact/read.xml?contact_id: the user's contacts with the status and avatar of the
 * profile each is linked to.</li>
 * <li>/resource/create.xml?label&amp;path&amp;mime&amp;data (Base64): stores a resource, served back at
 * /resource/&lt;id&gt;;jsessionid=.. (its public-url).</li>
 * <li>/tag/create.xml?label&amp;path&amp;value: stores a tag; /status/set_current_activity.xml?status_id&amp;tag_id
 * makes it the current activity of the profile of that status.</li>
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
	private final List<Profile> mProfiles = new ArrayList<Profile>();
	private final List<Contact> mContacts = new ArrayList<Contact>();
	private final Map<Integer, Resource> mResources = new HashMap<Integer, Resource>();
	private final Map<Integer, Tag> mTags = new HashMap<Integer, Tag>();
	private int mNextId = 100;

	/** A tag: an activity text once set on a status (set = when, ms). */
	public static class Tag
	{
		public final int id;
		public final String label;
		public final String path;
		public final String value;
		public long set;

		Tag(int a_Id, String a_Label, String a_Path, String a_Value)
		{
			id = a_Id;
			label = a_Label;
			path = a_Path;
			value = a_Value;
		}
	}

	/** A stored resource (an avatar picture). */
	public static class Resource
	{
		public final int id;
		public final String label;
		public final String mime;
		public final byte[] data;
		public final long modified = System.currentTimeMillis();

		Resource(int a_Id, String a_Label, String a_Mime, byte[] a_Data)
		{
			id = a_Id;
			label = a_Label;
			mime = a_Mime;
			data = a_Data;
		}
	}

	/** A profile of a user: label, status (activities newest first) and avatar. */
	public static class Profile
	{
		public final int id;
		public final int statusId;
		public final String login;
		public final String label;
		public final List<Tag> activities = new ArrayList<Tag>();
		public volatile Resource avatar;
		public long modified = System.currentTimeMillis();

		Profile(int a_Id, int a_StatusId, String a_Login, String a_Label)
		{
			id = a_Id;
			statusId = a_StatusId;
			login = a_Login;
			label = a_Label;
		}
	}

	/** A contact of a user, linked to the profile of another user. */
	public static class Contact
	{
		public final int id;
		public final String login;
		public final String firstName;
		public final String lastName;
		public final Profile profile;

		Contact(int a_Id, String a_Login, String a_FirstName, String a_LastName, Profile a_Profile)
		{
			id = a_Id;
			login = a_Login;
			firstName = a_FirstName;
			lastName = a_LastName;
			profile = a_Profile;
		}
	}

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
				String path = a_Exchange.getRequestURI().getRawPath();
				Resource resource = resource(path);
				if (path.startsWith("/resource/") && !path.contains(".xml"))
				{
					if (resource == null)
					{
						a_Exchange.sendResponseHeaders(404, -1);
						a_Exchange.close();
						return;
					}
					a_Exchange.getResponseHeaders().set("Content-Type", resource.mime);
					a_Exchange.sendResponseHeaders(200, resource.data.length);
					OutputStream out = a_Exchange.getResponseBody();
					out.write(resource.data);
					out.close();
					return;
				}
				byte[] body = answer(path, a_Exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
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

	/** Adds a profile to the user a_Login; @return it */
	public synchronized Profile addProfile(String a_Login, String a_Label)
	{
		Profile profile = new Profile(mNextId++, mNextId++, a_Login, a_Label);
		mProfiles.add(profile);
		return profile;
	}

	/** Adds to the user a_Login a contact linked to a_Profile; @return it */
	public synchronized Contact addContact(String a_Login, String a_FirstName, String a_LastName, Profile a_Profile)
	{
		Contact contact = new Contact(mNextId++, a_Login, a_FirstName, a_LastName, a_Profile);
		mContacts.add(contact);
		return contact;
	}

	/** Ends every session (as a server restart would): calls with them are refused until a new login. */
	public synchronized void endSessions()
	{
		mSessions.clear();
	}

	/** Sets a_Text as the current activity of a_Profile, as tag/create and status/set_current_activity do. */
	public synchronized Tag setActivity(Profile a_Profile, String a_Text)
	{
		Tag tag = new Tag(mNextId++, "ProfileActivity", "activities", a_Text);
		mTags.put(tag.id, tag);
		tag.set = System.currentTimeMillis();
		a_Profile.activities.add(0, tag);
		return tag;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** @return the resource a /resource/&lt;id&gt; path names, for a known session, or null */
	synchronized Resource resource(String a_Path)
	{
		int semicolon = a_Path.indexOf(";jsessionid=");
		if (semicolon < 0 || !mSessions.containsKey(a_Path.substring(semicolon + ";jsessionid=".length())))
			return null;
		try
		{
			return mResources.get(Integer.valueOf(a_Path.substring("/resource/".length(), semicolon)));
		}
		catch (RuntimeException e)
		{
			return null;
		}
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
		String api = path.substring(1, Math.max(1, path.indexOf('/', 1)));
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
		if (mKey != null && mKey.length() > 0 && !mSessions.containsKey(session) && !signature(pairs).equals(signature))
		{
			return reply(api, call, "-1", "bad signature", "");
		}

		if (!"user".equals(api) && !"session".equals(api))
		{
			if (session == null || !mSessions.containsKey(session))
				return reply(api, call, "5", "invalid session", "");
			String more = profileApi(mSessions.get(session), api + "/" + call, args);
			return more != null ? reply(api, call, "0", "", more) : reply(api, call, "4", "unknown call", "");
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
			String sid = "s" + mNextId++;
			mSessions.put(sid, login);
			return reply(api, call, "0", "", "<session-id>" + sid + "</session-id><currentdate>"
					+ System.currentTimeMillis() + "</currentdate><user-id>" + userId(login) + "</user-id>");
		}
		if ("user".equals(api) && "read".equals(call) && session != null && mSessions.containsKey(session))
		{
			return reply(api, call, "0", "", "<user><id>" + userId(mSessions.get(session)) + "</id></user>");
		}
		return reply(api, call, "4", "unknown call", "");
	}

	/** @return the payload of a profile API call of the user a_Login, or null when it names nothing known */
	private String profileApi(String a_Login, String a_Call, Map<String, String> a_Args)
	{
		if ("profile/read".equals(a_Call))
		{
			Profile profile = profile(a_Args.get("profile_id"));
			return profile == null ? null : profileXml(profile, false);
		}
		if ("profile/list".equals(a_Call))
		{
			StringBuilder list = new StringBuilder("<profile-list>");
			for (Profile profile : mProfiles)
				if (profile.login.equals(a_Login))
					list.append(profileXml(profile, true));
			return list.append("</profile-list>").toString();
		}
		if ("profile/set_resource".equals(a_Call))
		{
			Profile profile = profile(a_Args.get("profile_id"));
			Resource avatar = mResources.get(number(a_Args.get("avatar")));
			if (profile == null || avatar == null)
				return null;
			profile.avatar = avatar;
			profile.modified = System.currentTimeMillis();
			return "";
		}
		if ("contact/list".equals(a_Call))
		{
			StringBuilder list = new StringBuilder();
			for (Contact contact : mContacts)
			{
				if (contact.login.equals(a_Login))
				{
					list.append("<contact><id>").append(contact.id).append("</id>").append(names(contact));
					if (contact.profile.avatar != null)
						list.append("<local-resources><resource><public-url>").append(resourceUrl(contact.profile.avatar))
								.append("</public-url></resource></local-resources>");
					list.append("</contact>");
				}
			}
			return list.toString();
		}
		if ("contact/read".equals(a_Call))
		{
			for (Contact contact : mContacts)
				if (contact.login.equals(a_Login) && contact.id == number(a_Args.get("contact_id")))
					return contactXml(contact);
			return null;
		}
		if ("resource/create".equals(a_Call))
		{
			String data = a_Args.get("data");
			if (data == null || a_Args.get("mime") == null)
				return null;
			Resource resource = new Resource(mNextId++, a_Args.get("label"), a_Args.get("mime"),
					Base64.getMimeDecoder().decode(data));
			mResources.put(resource.id, resource);
			return "<resource><id>" + resource.id + "</id></resource>";
		}
		if ("tag/create".equals(a_Call))
		{
			if (a_Args.get("value") == null)
				return null;
			Tag tag = new Tag(mNextId++, a_Args.get("label"), a_Args.get("path"), a_Args.get("value"));
			mTags.put(tag.id, tag);
			return "<tag><id>" + tag.id + "</id></tag>";
		}
		if ("status/set_current_activity".equals(a_Call))
		{
			Tag tag = mTags.get(number(a_Args.get("tag_id")));
			for (Profile profile : mProfiles)
			{
				if (tag != null && profile.statusId == number(a_Args.get("status_id")))
				{
					tag.set = System.currentTimeMillis();
					profile.activities.add(0, tag);
					return "";
				}
			}
			return null;
		}
		return null;
	}

	private Profile profile(String a_Id)
	{
		for (Profile profile : mProfiles)
			if (profile.id == number(a_Id))
				return profile;
		return null;
	}

	private static int number(String a_Value)
	{
		try
		{
			return Integer.parseInt(a_Value);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private String resourceUrl(Resource a_Resource)
	{
		return getUrl() + "/resource/" + a_Resource.id;
	}

	/** The profile element of profile/read, or with the activity list of profile/list. */
	private String profileXml(Profile a_Profile, boolean a_List)
	{
		StringBuilder xml = new StringBuilder("<profile><id>").append(a_Profile.id).append("</id><label>")
				.append(escape(a_Profile.label)).append("</label>");
		if (a_List)
			xml.append("<modified>").append(a_Profile.modified).append("</modified>");
		xml.append("<linked-status><id>").append(a_Profile.statusId).append("</id>");
		if (!a_Profile.activities.isEmpty())
		{
			Tag current = a_Profile.activities.get(0);
			if (a_List)
				xml.append("<modified>").append(current.set).append("</modified>");
			xml.append("<current-activity><tag><id>").append(current.id).append("</id><value>")
					.append(escape(current.value)).append("</value></tag></current-activity>");
		}
		if (a_List)
		{
			xml.append("<activity-list>");
			for (Tag tag : a_Profile.activities)
				xml.append("<activity><set>").append(tag.set).append("</set><tag><id>").append(tag.id)
						.append("</id><text>").append(escape(tag.value)).append("</text></tag></activity>");
			xml.append("</activity-list>");
		}
		xml.append("</linked-status>");
		if (a_Profile.avatar != null)
			xml.append("<linked-resources><resource><public-url>").append(resourceUrl(a_Profile.avatar))
					.append("</public-url><modified>").append(a_Profile.avatar.modified)
					.append("</modified></resource></linked-resources>");
		return xml.append("</profile>").toString();
	}

	/** The contact element of contact/read: names, the linked profile's status and avatar. */
	private String contactXml(Contact a_Contact)
	{
		Profile profile = a_Contact.profile;
		StringBuilder xml = new StringBuilder("<contact><id>").append(a_Contact.id).append("</id>")
				.append(names(a_Contact)).append("<linked-status><item-status><profile-id>").append(profile.id)
				.append("</profile-id><status><id>").append(profile.statusId).append("</id>");
		if (!profile.activities.isEmpty())
		{
			Tag current = profile.activities.get(0);
			xml.append("<modified>").append(current.set).append("</modified><current-activity><id>")
					.append(current.id).append("</id><value>").append(escape(current.value))
					.append("</value></current-activity>");
		}
		xml.append("<activity-list>");
		for (Tag tag : profile.activities)
			xml.append("<activity><id>").append(tag.id).append("</id><text>").append(escape(tag.value))
					.append("</text><set>").append(tag.set).append("</set></activity>");
		xml.append("</activity-list></status></item-status></linked-status>");
		if (profile.avatar != null)
			xml.append("<linked-resources><resource><id>").append(profile.avatar.id).append("</id><public-url>")
					.append(resourceUrl(profile.avatar)).append("</public-url><modified>")
					.append(profile.avatar.modified).append("</modified></resource></linked-resources>");
		return xml.append("</contact>").toString();
	}

	private static String names(Contact a_Contact)
	{
		return "<first-name>" + escape(a_Contact.firstName) + "</first-name><last-name>" + escape(a_Contact.lastName)
				+ "</last-name>";
	}

	private static String escape(String a_Text)
	{
		return a_Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
