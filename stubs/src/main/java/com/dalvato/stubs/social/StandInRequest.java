/*
 * Stand-in helper for the social networks web APIs (SocialNetworksStandIn): one HTTP request as
 * read by the server (method, path, query, form or multipart fields, body, headers) and its answer.
 */
package com.dalvato.stubs.social;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the stand-in and the means to answer it.
 */
public class StandInRequest {

	public final HttpExchange exchange;
	public final String method;
	/** Path below the network prefix, e.g. /1/statuses/update.json */
	public final String path;
	public final String rawQuery;
	public final byte[] body;
	/** Query and form fields (first value of each name). */
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	/** Multipart parts by name. */
	public final Map<String, byte[]> parts = new HashMap<String, byte[]>();
	private boolean mAnswered;

	StandInRequest(HttpExchange a_Exchange, String a_Path) throws IOException {
		exchange = a_Exchange;
		method = a_Exchange.getRequestMethod();
		path = a_Path;
		rawQuery = a_Exchange.getRequestURI().getRawQuery();
		body = readAll(a_Exchange.getRequestBody());
		parseForm(rawQuery, params);
		String type = header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, "UTF-8"), params);
		} else if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		}
	}

	public String header(String a_Name) {
		List<String> values = exchange.getRequestHeaders().get(a_Name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public String param(String a_Name) {
		return params.get(a_Name);
	}

	public String bodyText() {
		try {
			return new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The URL the client called (for OAuth signatures): http://host[:port]/full/path */
	public String calledUrl() {
		return "http://" + header("Host") + exchange.getRequestURI().getRawPath();
	}

	public boolean answered() {
		return mAnswered;
	}

	public void answer(int a_Code, String a_ContentType, byte[] a_Body) throws IOException {
		mAnswered = true;
		if (a_ContentType != null) {
			exchange.getResponseHeaders().set("Content-Type", a_ContentType);
		}
		exchange.sendResponseHeaders(a_Code, a_Body.length == 0 ? -1 : a_Body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(a_Body);
		out.close();
	}

	public void answer(int a_Code, String a_ContentType, String a_Body) throws IOException {
		answer(a_Code, a_ContentType + "; charset=UTF-8", a_Body.getBytes("UTF-8"));
	}

	public void json(Object a_Json) throws IOException {
		answer(200, "application/json", String.valueOf(a_Json));
	}

	public void xml(String a_Xml) throws IOException {
		answer(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + a_Xml);
	}

	public void text(String a_Text) throws IOException {
		answer(200, "text/plain", a_Text);
	}

	public void redirect(String a_Location) throws IOException {
		exchange.getResponseHeaders().set("Location", a_Location);
		answer(302, "text/html", "<a href=\"" + a_Location + "\">continue</a>");
	}

	public void error(int a_Code, String a_Message) throws IOException {
		answer(a_Code, "text/plain", a_Message);
	}

	static void parseForm(String a_Form, Map<String, String> a_Into) {
		if (a_Form == null || a_Form.length() == 0) {
			return;
		}
		for (String pair : a_Form.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!a_Into.containsKey(name)) {
				a_Into.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	static String decode(String a_Value) {
		try {
			return URLDecoder.decode(a_Value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void parseMultipart(String a_Boundary) throws IOException {
		byte[] delimiter = ("--" + a_Boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0 || start >= body.length) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			String headers = new String(body, start, headerEnd - start, "ISO-8859-1");
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				int end = next - 2;
				byte[] content = new byte[Math.max(0, end - (headerEnd + 4))];
				System.arraycopy(body, headerEnd + 4, content, 0, content.length);
				parts.put(name, content);
				if (!headers.contains("filename=") && !params.containsKey(name)) {
					params.put(name, new String(content, "UTF-8"));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a_Data, byte[] a_Pattern, int a_From) {
		outer: for (int i = a_From; i <= a_Data.length - a_Pattern.length; i++) {
			for (int j = 0; j < a_Pattern.length; j++) {
				if (a_Data[i + j] != a_Pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream a_In) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = a_In.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		a_In.close();
		return out.toByteArray();
	}
}
