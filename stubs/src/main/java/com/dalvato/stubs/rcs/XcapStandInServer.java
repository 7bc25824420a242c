package com.dalvato.stubs.rcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XDMS (XCAP server, RFC 4825) of an RCS/IMS core, on 127.0.0.1: stores the
 * documents the client PUTs (resource-lists, rls-services, pres-rules, pres-content) under their
 * path below the XCAP root, answers GET with the document and its ETag (404 when absent, 304 on
 * If-None-Match), and handles the node selectors of the client: PUT/DELETE of an entry of a list
 * (".../index/~~/resource-lists/list[@name="x"]/entry[@uri="y"]"). The SIP stand-in reads the buddy
 * lists from here. Every change calls the change listener.
 */
public class XcapStandInServer implements HttpHandler {

	/** Told the user whose documents changed */
	public interface ChangeListener {
		void documentChanged(String a_User);
	}

	private final HttpServer mServer;
	private final String mRoot;
	/** Documents by path below the root (decoded), e.g. resource-lists/users/sip:a@d/index */
	private final Map<String, String> mDocs = new LinkedHashMap<String, String>();
	private final Map<String, String> mEtags = new LinkedHashMap<String, String>();
	private final Map<String, String> mTypes = new LinkedHashMap<String, String>();
	private ChangeListener mListener;

	public XcapStandInServer(int a_Port, String a_Root) throws IOException {
		mRoot = "/" + a_Root.replaceAll("^/+|/+$", "") + "/";
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", a_Port), 0);
		mServer.createContext("/", this);
	}

	public void setChangeListener(ChangeListener a_Listener) {
		mListener = a_Listener;
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The SIP user (user part) of an XUI or SIP/tel URI */
	public static String userOf(String a_Uri) {
		String u = a_Uri.trim();
		if (u.startsWith("<")) {
			u = u.substring(1, u.indexOf('>') > 0 ? u.indexOf('>') : u.length());
		}
		u = u.replaceFirst("^(sip|sips|tel):", "");
		int at = u.indexOf('@');
		if (at >= 0) {
			u = u.substring(0, at);
		}
		int semi = u.indexOf(';');
		return semi >= 0 ? u.substring(0, semi) : u;
	}

	/**
	 * @return the entry URIs of the list a_List in the resource-lists document of a_User
	 */
	public synchronized List<String> getList(String a_User, String a_List) {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, String> doc : mDocs.entrySet()) {
			String[] p = doc.getKey().split("/");
			if (p.length == 4 && p[0].equals("resource-lists") && p[1].equals("users")
					&& userOf(p[2]).equals(a_User)) {
				try {
					Element list = findList(parse(doc.getValue()), a_List);
					if (list != null) {
						NodeList entries = list.getElementsByTagNameNS("*", "entry");
						for (int i = 0; i < entries.getLength(); i++) {
							out.add(((Element) entries.item(i)).getAttribute("uri"));
						}
					}
				} catch (Exception e) {
					// not a resource list
				}
			}
		}
		return out;
	}

	/** @return whether a_Uri's user is in the list a_List of a_User */
	public boolean inList(String a_User, String a_List, String a_Uri) {
		for (String u : getList(a_User, a_List)) {
			if (userOf(u).equals(userOf(a_Uri))) {
				return true;
			}
		}
		return false;
	}

	private static Document parse(String a_Xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(a_Xml.getBytes("UTF-8")));
	}

	private static String write(Document a_Doc) throws Exception {
		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(a_Doc), new StreamResult(w));
		return w.toString();
	}

	private static Element findList(Document a_Doc, String a_Name) {
		NodeList lists = a_Doc.getElementsByTagNameNS("*", "list");
		for (int i = 0; i < lists.getLength(); i++) {
			Element l = (Element) lists.item(i);
			if (a_Name.equals(l.getAttribute("name"))) {
				return l;
			}
		}
		return null;
	}

	private static Element findEntry(Element a_List, String a_Uri) {
		for (Node n = a_List.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "entry".equals(n.getLocalName())
					&& a_Uri.equals(((Element) n).getAttribute("uri"))) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The value of [@attr="value"] in a selector step */
	private static String predicate(String a_Step) {
		int q = a_Step.indexOf('"');
		int e = a_Step.lastIndexOf('"');
		return q >= 0 && e > q ? a_Step.substring(q + 1, e) : null;
	}

	public void handle(HttpExchange a_Ex) throws IOException {
		String path = a_Ex.getRequestURI().getRawPath();
		int status;
		String body = "";
		String etag = null;
		String type = "application/xml";
		synchronized (this) {
			if (!path.startsWith(mRoot)) {
				status = 404;
			} else {
				String rel = URLDecoder.decode(path.substring(mRoot.length()).replace("+", "%2B"), "UTF-8");
				String docPath = rel;
				String selector = null;
				int sel = rel.indexOf("/~~/");
				if (sel >= 0) {
					docPath = rel.substring(0, sel);
					selector = rel.substring(sel + 4);
				}
				String method = a_Ex.getRequestMethod();
				byte[] in = readAll(a_Ex.getRequestBody());
				String[] res = method.equals("GET") ? get(docPath, selector, a_Ex.getRequestHeaders().getFirst("If-None-Match"))
						: method.equals("PUT") ? put(docPath, selector, new String(in, "UTF-8"),
								a_Ex.getRequestHeaders().getFirst("Content-Type"))
						: method.equals("DELETE") ? delete(docPath, selector) : new String[] { "405", "", null, null };
				status = Integer.parseInt(res[0]);
				body = res[1];
				etag = res[2];
				if (res[3] != null) {
					type = res[3];
				}
			}
		}
		if (etag != null) {
			a_Ex.getResponseHeaders().add("ETag", etag);
		}
		a_Ex.getResponseHeaders().add("Content-Type", type);
		byte[] out = body.getBytes("UTF-8");
		a_Ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = a_Ex.getResponseBody();
		os.write(out);
		os.close();
		if (status / 100 == 2 && !a_Ex.getRequestMethod().equals("GET") && mListener != null) {
			String[] p = path.substring(mRoot.length()).split("/");
			if (p.length > 2) {
				mListener.documentChanged(userOf(URLDecoder.decode(p[2], "UTF-8")));
			}
		}
	}

	private String[] get(String a_Doc, String a_Selector, String a_NoneMatch) {
		String doc = mDocs.get(a_Doc);
		if (doc == null) {
			return new String[] { "404", "", null, null };
		}
		String etag = mEtags.get(a_Doc);
		if (a_Selector == null && etag.equals(a_NoneMatch)) {
			return new String[] { "304", "", etag, null };
		}
		return new String[] { "200", doc, etag, mTypes.get(a_Doc) };
	}

	private String[] put(String a_Doc, String a_Selector, String a_Body, String a_Type) {
		try {
			if (a_Selector == null) {
				parse(a_Body);
				boolean existed = mDocs.containsKey(a_Doc);
				mDocs.put(a_Doc, a_Body);
				mTypes.put(a_Doc, a_Type);
				return new String[] { existed ? "200" : "201", "", newEtag(a_Doc), null };
			}
			String doc = mDocs.get(a_Doc);
			if (doc == null) {
				return new String[] { "404", "", null, null };
			}
			Document d = parse(doc);
			String[] steps = a_Selector.split("/");
			Element list = steps.length >= 2 ? findList(d, predicate(steps[1])) : null;
			if (list == null || steps.length != 3 || !steps[2].startsWith("entry")) {
				return new String[] { "409", "", null, null };
			}
			Element entry = (Element) d.importNode(parse(a_Body).getDocumentElement(), true);
			Element old = findEntry(list, predicate(steps[2]));
			if (old != null) {
				list.replaceChild(entry, old);
			} else {
				list.appendChild(entry);
			}
			mDocs.put(a_Doc, write(d));
			return new String[] { old != null ? "200" : "201", "", newEtag(a_Doc), null };
		} catch (Exception e) {
			return new String[] { "409", "", null, null };
		}
	}

	private String[] delete(String a_Doc, String a_Selector) {
		String doc = mDocs.get(a_Doc);
		if (doc == null) {
			return new String[] { "404", "", null, null };
		}
		if (a_Selector == null) {
			mDocs.remove(a_Doc);
			mEtags.remove(a_Doc);
			return new String[] { "200", "", null, null };
		}
		try {
			Document d = parse(doc);
			String[] steps = a_Selector.split("/");
			Element list = steps.length >= 2 ? findList(d, predicate(steps[1])) : null;
			Element entry = list != null && steps.length == 3 ? findEntry(list, predicate(steps[2])) : null;
			if (entry == null) {
				return new String[] { "404", "", null, null };
			}
			list.removeChild(entry);
			mDocs.put(a_Doc, write(d));
			return new String[] { "200", "", newEtag(a_Doc), null };
		} catch (Exception e) {
			return new String[] { "409", "", null, null };
		}
	}

	private String newEtag(String a_Doc) {
		String etag = UUID.randomUUID().toString().substring(0, 12);
		mEtags.put(a_Doc, etag);
		return etag;
	}

	private static byte[] readAll(InputStream a_In) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = a_In.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
