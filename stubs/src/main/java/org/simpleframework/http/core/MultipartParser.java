package org.simpleframework.http.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.simpleframework.http.ContentType;
import org.simpleframework.http.Part;

/**
 * Stand-in for a multipart parser of the Simple framework (no published version holds one): reads
 * a whole message (an optional start line, headers, blank line, body), takes its Content-Type and,
 * for a multipart type, splits the body at the boundary into parts, each with headers and content.
 */
public class MultipartParser {

	private String mContentType = "";
	private final PartList mParts = new PartList();

	public void parse(InputStream a_In) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = a_In.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		String text = out.toString("UTF-8");
		int[] bodyStart = new int[1];
		Map<String, String> headers = readHeaders(text, 0, true, bodyStart);
		ContentType type = new ContentType(headers.get("content-type"));
		mContentType = type.getPrimary();
		mParts.clear();
		String boundary = type.getParameter("boundary");
		if (!"multipart".equals(mContentType) || boundary == null) {
			return;
		}
		String body = text.substring(bodyStart[0]);
		String delimiter = "--" + boundary;
		int pos = body.indexOf(delimiter);
		while (pos >= 0) {
			int lineEnd = body.indexOf('\n', pos);
			if (body.startsWith(delimiter + "--", pos) || lineEnd < 0) {
				break;
			}
			int next = body.indexOf("\n" + delimiter, lineEnd);
			if (next < 0) {
				next = body.length();
			}
			String partText = body.substring(lineEnd + 1, next);
			int[] contentStart = new int[1];
			Map<String, String> partHeaders = readHeaders(partText, 0, false, contentStart);
			String content = partText.substring(Math.min(contentStart[0], partText.length()));
			if (content.endsWith("\r")) {
				content = content.substring(0, content.length() - 1);
			}
			mParts.add(new BodyPart(partHeaders, content));
			pos = next < body.length() ? next + 1 : -1;
		}
	}

	/**
	 * Reads header lines from a_From up to the first empty line; a first line that is not a header
	 * (a SIP or HTTP start line) is skipped when a_StartLine is set.
	 */
	private static Map<String, String> readHeaders(String a_Text, int a_From, boolean a_StartLine, int[] a_End) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		int pos = a_From;
		boolean first = true;
		String last = null;
		while (pos < a_Text.length()) {
			int nl = a_Text.indexOf('\n', pos);
			int end = nl < 0 ? a_Text.length() : nl;
			String line = a_Text.substring(pos, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			pos = nl < 0 ? a_Text.length() : nl + 1;
			if (line.length() == 0) {
				break;
			}
			int colon = line.indexOf(':');
			if (first && a_StartLine && (colon < 0 || line.substring(0, colon).contains(" "))) {
				first = false;
				continue;
			}
			first = false;
			if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
				headers.put(last, headers.get(last) + " " + line.trim());
			} else if (colon > 0) {
				last = expand(line.substring(0, colon).trim().toLowerCase());
				headers.put(last, line.substring(colon + 1).trim());
			}
		}
		a_End[0] = pos;
		return headers;
	}

	/** SIP compact header names used for the content headers */
	private static String expand(String a_Name) {
		if (a_Name.equals("c")) {
			return "content-type";
		}
		return a_Name;
	}

	/**
	 * @return the primary type of the message's Content-Type, e.g. "multipart"
	 */
	public String getContentType() {
		return mContentType;
	}

	public PartList getParts() {
		return mParts;
	}

	private static class BodyPart implements Part {
		private final Map<String, String> mHeaders;
		private final String mContent;

		BodyPart(Map<String, String> a_Headers, String a_Content) {
			mHeaders = a_Headers;
			mContent = a_Content;
		}

		public ContentType getContentType() {
			return new ContentType(mHeaders.get("content-type"));
		}

		public String getHeader(String a_Name) {
			return mHeaders.get(a_Name.toLowerCase());
		}

		public String getContent() {
			return mContent;
		}
	}
}
