/*
 * Stand-in for the web APIs of the social networks the app signs in to: Facebook (REST + FQL,
 * OAuth 2), Twitter (REST v1 JSON), LinkedIn (REST XML), MySpace (OpenSocial JSON), Skyrock
 * (XML-RPC) and Yahoo (social XML + YQL), the last four with OAuth 1.0a. One HTTP server on
 * 127.0.0.1; each network under its own prefix (/facebook, /twitter, ...), which the app's
 * <Net>BaseUrl parameters point at; pictures are served back under /photo/. Answers come from
 * the data it stores (SocialData), which the calls change.
 */
package com.dalvato.stubs.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The social networks stand-in server.
 */
public class SocialNetworksStandIn {

	/** The port the shipped servicefactory.xml points at. */
	public static final int DEFAULT_PORT = 18109;

	/** A network's request handler. */
	interface Handler {
		void handle(StandInRequest a_Req) throws Exception;
	}

	private final HttpServer mServer;
	private final String mBaseUrl;
	private final Map<String, SocialData> mData = new HashMap<String, SocialData>();
	private final Map<String, byte[]> mPhotos = Collections.synchronizedMap(new HashMap<String, byte[]>());
	final OAuth1Server oauth = new OAuth1Server();
	/** Facebook application id to secret. */
	final Map<String, String> facebookApps = Collections.synchronizedMap(new HashMap<String, String>());

	public SocialNetworksStandIn(int a_Port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", a_Port), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		// the consumers of the shipped servicefactory.xml
		oauth.registerConsumer("phonebook-twitter-key", "phonebook-twitter-secret");
		oauth.registerConsumer("phonebook-linkedin-key", "phonebook-linkedin-secret");
		oauth.registerConsumer("phonebook-myspace-key", "phonebook-myspace-secret");
		oauth.registerConsumer("phonebook-yahoo-key", "phonebook-yahoo-secret");
		facebookApps.put("phonebook-facebook-app", "phonebook-facebook-secret");
		route("facebook", new FacebookApi(this, seed("facebook", "500100", "500200", "500300", "500400")));
		route("twitter", new TwitterApi(this, seed("twitter", "alice_t", "bob_t", "carol_t", "dave_t")));
		route("linkedin", new LinkedInApi(this, seed("linkedin", "li-alice", "li-bob", "li-carol", "li-dave")));
		route("myspace", new MySpaceApi(this, seed("myspace", "myspace.com.person.1", "myspace.com.person.2",
				"myspace.com.person.3", "myspace.com.person.4")));
		route("skyrock", new SkyrockApi(this, seed("skyrock", "9001", "9002", "9003", "9004")));
		route("yahoo", new YahooApi(this, seed("yahoo", "YGUIDALICE", "YGUIDBOB", "YGUIDCAROL", "YGUIDDAVE")));
		mServer.createContext("/photo/", new HttpHandler() {
			@Override
			public void handle(HttpExchange a_Exchange) throws IOException {
				StandInRequest req = new StandInRequest(a_Exchange, a_Exchange.getRequestURI().getPath());
				byte[] photo = mPhotos.get(req.path);
				if (photo == null) {
					req.error(404, "no such photo");
				} else {
					req.answer(200, "image/png", photo);
				}
			}
		});
	}

	/** Starts serving. */
	public SocialNetworksStandIn start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** http://127.0.0.1:port */
	public String baseUrl() {
		return mBaseUrl;
	}

	/** The data of a network: facebook, twitter, linkedin, myspace, skyrock or yahoo. */
	public SocialData data(String a_Network) {
		return mData.get(a_Network);
	}

	/** Stores a picture and gives its path (/photo/...). */
	String storePhoto(byte[] a_Image) {
		String path = "/photo/" + mPhotos.size() + "-" + Long.toHexString(System.nanoTime()) + ".png";
		mPhotos.put(path, a_Image);
		return path;
	}

	/** The full URL of a stored picture path, or null. */
	String photoUrl(String a_Path) {
		return a_Path == null ? null : mBaseUrl + a_Path;
	}

	private void route(final String a_Network, final Handler a_Handler) {
		mServer.createContext("/" + a_Network + "/", new HttpHandler() {
			@Override
			public void handle(HttpExchange a_Exchange) throws IOException {
				String path = a_Exchange.getRequestURI().getRawPath().substring(a_Network.length() + 1);
				StandInRequest req = new StandInRequest(a_Exchange, StandInRequest.decode(path));
				try {
					a_Handler.handle(req);
					if (!req.answered()) {
						req.error(404, "no such call: " + req.method + " " + path);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (!req.answered()) {
						req.error(500, String.valueOf(e));
					}
				} finally {
					a_Exchange.close();
				}
			}
		});
	}

	/** A network with the signed-in user (first id) and three friends, each with a status. */
	private SocialData seed(String a_Network, String a_Me, String a_Friend1, String a_Friend2, String a_Friend3) {
		SocialData data = new SocialData(a_Network);
		data.mNextId = 1000000 * (mData.size() + 1);
		long now = System.currentTimeMillis() / 1000L;
		String[][] people = { { a_Me, "Alice", "Martin" }, { a_Friend1, "Bob", "Durand" },
				{ a_Friend2, "Carol", "Petit" }, { a_Friend3, "Dave", "Moreau" } };
		int i = 0;
		for (String[] p : people) {
			SocialData.Person person = data.addPerson(p[0], p[1], p[2]);
			person.birthYear = 1980 + i;
			person.birthMonth = 3 + i;
			person.birthDay = 10 + i;
			person.photo = storePhoto(image(0xFF1E88E5 + i * 0x202000));
			if (i > 0) {
				data.addFriend(p[0]);
				data.addPost(p[0], p[1] + " says hello from " + a_Network, now - 3600 * (5 - i));
			}
			i++;
		}
		data.meId = a_Me;
		data.addPost(a_Me, "My first status on " + a_Network, now - 7200);
		mData.put(a_Network, data);
		return data;
	}

	/** A small solid PNG. */
	static byte[] image(int a_Argb) {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				img.setRGB(x, y, a_Argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Runs the stand-in alone: java ... SocialNetworksStandIn [port] */
	public static void main(String[] a_Args) throws Exception {
		SocialNetworksStandIn standIn = new SocialNetworksStandIn(
				a_Args.length > 0 ? Integer.parseInt(a_Args[0]) : DEFAULT_PORT).start();
		System.out.println("social networks stand-in on " + standIn.baseUrl());
	}
}
