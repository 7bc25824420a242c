package com.dalvato.stubs.events;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the static-map web service of MapActivity (its XML-over-GET API with JSON answers),
 * on 127.0.0.1. GET /xmlapi?json=true[&sid=..]&requestXML=<xml>: a tmLoginRequest with the
 * configured application name, user and password opens a session
 * ({"tmLoginResponse":{"body":{"sessionId":..,"serverId":..}}}), other credentials are refused; a
 * tmMapRequest of an open session draws a map image of the asked size and format around the asked
 * point and answers its address ({"tmMapResponse":{"body":{"mapURL":..}}}); GET /map/N serves the
 * image. Run: java com.dalvato.stubs.events.MapStubServer [port [app user password]].
 */
public class MapStubServer
{
	public static final int DEFAULT_PORT = 18093;

	private final HttpServer mServer;
	private final String mAppName;
	private final String mUser;
	private final String mPassword;
	private final Set<String> mSessions = new HashSet<String>();
	private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
	private int mCounter;

	public MapStubServer(int a_Port, String a_AppName, String a_User, String a_Password) throws IOException
	{
		mAppName = a_AppName;
		mUser = a_User;
		mPassword = a_Password;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", a_Port), 0);
		mServer.createContext("/xmlapi", new HttpHandler()
		{
			public void handle(HttpExchange a_Exchange) throws IOException
			{
				String strAnswer = answer(a_Exchange.getRequestURI().getRawQuery());
				send(a_Exchange, 200, "application/json", strAnswer.getBytes("UTF-8"));
			}
		});
		mServer.createContext("/map/", new HttpHandler()
		{
			public void handle(HttpExchange a_Exchange) throws IOException
			{
				String strPath = a_Exchange.getRequestURI().getPath();
				byte[] image;
				synchronized (mImages)
				{
					image = mImages.get(strPath.substring("/map/".length()));
				}
				if (image == null)
					send(a_Exchange, 404, "text/plain", "no such map".getBytes("UTF-8"));
				else
					send(a_Exchange, 200, strPath.endsWith(".png") ? "image/png" : "image/gif", image);
			}
		});
		mServer.start();
	}

	/** @return the base url of the API (for the app's MapServerUrl setting) */
	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/xmlapi";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private static void send(HttpExchange a_Exchange, int a_Code, String a_Type, byte[] a_Body) throws IOException
	{
		a_Exchange.getResponseHeaders().set("Content-Type", a_Type);
		a_Exchange.sendResponseHeaders(a_Code, a_Body.length);
		OutputStream out = a_Exchange.getResponseBody();
		out.write(a_Body);
		out.close();
	}

	private static String error(String a_Message)
	{
		return "{\"tmErrorResponse\":{\"body\":{\"message\":\"" + a_Message + "\"}}}";
	}

	private static String value(String a_Xml, String a_Tag)
	{
		Matcher m = Pattern.compile("<" + a_Tag + ">(.*?)</" + a_Tag + ">", Pattern.DOTALL).matcher(a_Xml);
		if (!m.find())
			return null;
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"")
				.replace("&amp;", "&");
	}

	private String answer(String a_Query) throws IOException
	{
		String strXml = null;
		if (a_Query != null)
		{
			for (String strParam : a_Query.split("&"))
			{
				if (strParam.startsWith("requestXML="))
					strXml = URLDecoder.decode(strParam.substring("requestXML=".length()), "UTF-8");
			}
		}
		if (strXml == null)
			return error("no requestXML");

		if (strXml.contains("xsi:type='tmLoginRequest'"))
		{
			if (!mAppName.equals(value(strXml, "appName")) || !mUser.equals(value(strXml, "userName"))
					|| !mPassword.equals(value(strXml, "password")))
				return error("login refused");
			String strSession;
			synchronized (mSessions)
			{
				strSession = "S" + (++mCounter);
				mSessions.add(strSession);
			}
			return "{\"tmLoginResponse\":{\"body\":{\"sessionId\":\"" + strSession + "\",\"serverId\":\"1\"}}}";
		}
		if (strXml.contains("xsi:type='tmMapRequest'"))
		{
			synchronized (mSessions)
			{
				if (!mSessions.contains(value(strXml, "sessionId")))
					return error("no session");
			}
			try
			{
				double lat = Double.parseDouble(value(strXml, "latitude"));
				double lon = Double.parseDouble(value(strXml, "longitude"));
				int width = Integer.parseInt(value(strXml, "pixelWidth"));
				int height = Integer.parseInt(value(strXml, "pixelHeight"));
				String strFormat = "PNG".equalsIgnoreCase(value(strXml, "imageFormat")) ? "png" : "gif";
				if (width <= 0 || height <= 0 || Math.abs(lat) > 90 || Math.abs(lon) > 180)
					return error("bad map request");
				String strName;
				synchronized (mImages)
				{
					strName = (++mCounter) + "." + strFormat;
					mImages.put(strName, drawMap(width, height, strFormat));
				}
				return "{\"tmMapResponse\":{\"body\":{\"mapURL\":\"http://127.0.0.1:" + mServer.getAddress().getPort()
						+ "/map/" + strName + "\"}}}";
			}
			catch (RuntimeException e)
			{
				return error("bad map request");
			}
		}
		return error("unknown request");
	}

	/**
	 * A plain map: land colour, a street grid and a mark on the asked point in the centre.
	 */
	private static byte[] drawMap(int a_Width, int a_Height, String a_Format)
			throws IOException
	{
		BufferedImage image = new BufferedImage(a_Width, a_Height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xEE, 0xEB, 0xD8));
		g.fillRect(0, 0, a_Width, a_Height);
		g.setColor(new Color(0xB0, 0xC8, 0xE0));
		int step = Math.max(8, a_Width / 10);
		for (int x = (a_Width / 2) % step; x < a_Width; x += step)
			g.drawLine(x, 0, x, a_Height);
		for (int y = (a_Height / 2) % step; y < a_Height; y += step)
			g.drawLine(0, y, a_Width, y);
		g.setColor(new Color(0xC0, 0x20, 0x20));
		g.fillOval(a_Width / 2 - 6, a_Height / 2 - 6, 12, 12);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, a_Format, out);
		return out.toByteArray();
	}

	public static void main(String[] a_Args) throws IOException
	{
		int iPort = a_Args.length > 0 ? Integer.parseInt(a_Args[0]) : DEFAULT_PORT;
		MapStubServer server = a_Args.length > 3 ? new MapStubServer(iPort, a_Args[1], a_Args[2], a_Args[3])
				: new MapStubServer(iPort, "phonebook", "mapuser", "mappassword");
		System.out.println("map stand-in on " + server.getUrl());
	}
}
