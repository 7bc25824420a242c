/*
 * Holds the result of one XCAP exchange: status code, reason phrase, headers and, for 2xx replies,
 * the body text. XcapClient fills it through the package-private constructor and setters. Callers
 * then read the status, look up headers and hand the body to an IParseResponse.
 */
package com.dalvato.service.rcs;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

public class XcapResponse {
	/**
	 * Parser callback whose boolean result parseResponse passes back.
	 */
	public static interface IParseResponse {
		public boolean parse(Reader a_Document);
	}

	private static final String H_CONTENT_TYPE = "Content-Type";

	private final int mStatus;

	/**
	 * Keys are stored lower-case, each holding a one-element list.
	 */
	private Map<String, List<String>> mHeaders = new HashMap<String, List<String>>();

	private String mContent;

	private String mResponseMessage;

	XcapResponse(final int a_Status) {
		mStatus = a_Status;
	}

	public int getStatus() {
		return mStatus;
	}

	public Map<String, List<String>> getHeaders() {
		return Collections.unmodifiableMap(mHeaders);
	}

	/**
	 * Lower-cases the name before lookup, so "Content-Type" and "content-type" find the same
	 * entry; returns null when the header is absent.
	 */
	public String getFirstHeader(String a_HeaderName) {
		final List<String> headers = mHeaders.get(a_HeaderName.toLowerCase());
		if (headers != null && headers.size() > 0) {
			return headers.get(0);
		} else {
			return null;
		}
	}

	public String getContent() {
		return mContent;
	}

	void setContent(final String a_Content) {
		mContent = a_Content;
	}

	/**
	 * Returns false without calling the parser when there is no body, as with every non-2xx reply.
	 */
	public boolean parseResponse(final IParseResponse a_Parser) {
		if (mContent != null) {
			return a_Parser.parse(new StringReader(mContent));
		} else {
			return false;
		}
	}

	/**
	 * When a reply repeats a header name, the later value replaces the earlier one, so one value
	 * per name is kept.
	 */
	void addHeaders(final Header headers[]) {
		for (Header header : headers) {
			final List<String> value = new ArrayList<String>(1);
			value.add(header.getValue());
			mHeaders.put(header.getName().toLowerCase(), value);
		}
	}

	/**
	 * Header lines come out in HashMap order, and a missing body prints as "null".
	 */
	@Override
	public String toString() {
		String s = "status: " + mStatus + "\n";
		final Set<String> headers = mHeaders.keySet();
		final Iterator<String> iterator = headers.iterator();
		while (iterator.hasNext()) {
			final String headerName = iterator.next();
			final List<String> values = mHeaders.get(headerName);

			s += "\n" + headerName;
			final Iterator<String> valueIterator = values.iterator();
			while (valueIterator.hasNext()) {
				final String value = valueIterator.next();
				s += " " + value;
			}
		}
		s += "\n" + mContent;
		if (mResponseMessage != null) {
			s += "\n" + mResponseMessage;
		}
		return s;
	}

	/**
	 * Uses the same 2xx range that getResponse uses to decide whether to read the body.
	 */
	public boolean isSuccess() {
		return mStatus >= 200 && mStatus < 300;
	}

	public void setResponseMessage(String a_ResponseMessage) {
		mResponseMessage = a_ResponseMessage;
	}

	public String getResponseMessage() {
		return mResponseMessage;
	}

}
