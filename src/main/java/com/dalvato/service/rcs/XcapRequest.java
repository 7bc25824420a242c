/*
 * Holds one XCAP request: target URL, operation, body, the body's content type and a caller
 * identity, plus an ordered map of header names to value lists. The constructor stores the fields
 * first and then builds the default headers from them. Callers may then add, replace or remove
 * headers before XcapClient copies them onto the HTTP message.
 */
package com.dalvato.service.rcs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class XcapRequest {
	/**
	 * Each operation carries a fixed id from 0 to 3 and a description equal to its constant name,
	 * which both toString and getName return.
	 */
	public enum Operation {

		CREATE_OR_REPLACE(0, "CREATE_OR_REPLACE"), CREATE_OR_REPLACE_RECURSIVE(1, "CREATE_OR_REPLACE_RECURSIVE"), DELETE(2, "DELETE"), FETCH(3, "FETCH");

		private final int mId;

		private final String mDescription;

		@Override
		public String toString() {
			return mDescription;
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mDescription;
		}

		Operation(final int a_Id, final String a_Description) {
			mId = a_Id;
			mDescription = a_Description;
		}
	}

	private static final String H_ACCEPT = "Accept"; //$NON-NLS-1$

	private static final String H_CONNECTION = "Connection"; //$NON-NLS-1$

	private static final String H_USER_AGENT = "User-Agent"; //$NON-NLS-1$

	private static final String H_CACHE_CONTROL = "Cache-Control"; //$NON-NLS-1$

	private static final String H_3GPP_ASSERTED_ID = "X-3GPP-Asserted-Identity"; //$NON-NLS-1$

	private static final String H_3GPP_INTENTED_ID = "X-3GPP-Intended-Identity"; //$NON-NLS-1$

	private static final String V_CACHE_CONTROL = "no-cache"; //$NON-NLS-1$

	private static final String V_CONNECTION = "close"; //$NON-NLS-1$

	private static final String V_USER_AGENT = "XDM_client/OMA2.0"; //$NON-NLS-1$

	private final String mUrl;
	private final String mContentType;
	private final String mContent;
	private final String mXui;
	private boolean mIntendedMode;

	/**
	 * Insertion-ordered: replacing the values of a name already present keeps its place, while new
	 * names go at the end.
	 */
	private final Map<String, List<String>> mHeaders;

	private final Operation mOperation;

	public XcapRequest(final String a_Url, final String a_ContentType, final String a_Content, final String a_Xui, final Operation a_Operation) {
		mOperation = a_Operation;
		mUrl = a_Url;
		mContentType = a_ContentType;
		mContent = a_Content;
		mXui = a_Xui;

		mIntendedMode = false;

		// built once the fields it reads are set
		mHeaders = getDefaultHeaders();
	}

	/**
	 * Only changes the flag; the default headers were built in the constructor while it was still
	 * false, so the asserted-identity header already in the map stays.
	 */
	public void setIntendedMode(boolean a_Intended) {
		mIntendedMode = a_Intended;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getContentType() {
		return mContentType;
	}

	public String getContent() {
		return mContent;
	}

	public Operation getOperation() {
		return mOperation;
	}

	String getXui() {
		return mXui;
	}

	/**
	 * Read-only view of the live map: later add or remove calls show through it, but callers
	 * cannot change the map through the view.
	 */
	public Map<String, List<String>> getHeaders() {
		return Collections.unmodifiableMap(mHeaders);
	}

	/**
	 * Names already present get their value lists replaced, not merged.
	 */
	public void addHeaders(final Map<String, List<String>> aHeaders) {
		mHeaders.putAll(aHeaders);
	}

	public void addHeader(final String aHeaderName, final List<String> aHeaderValues) {
		mHeaders.put(aHeaderName, aHeaderValues);
	}

	/**
	 * Replaces any earlier values for this name with a single-value list.
	 */
	public void addHeader(final String aHeaderName, final String aHeaderValue) {
		final List<String> values = new LinkedList<String>();
		values.add(aHeaderValue);
		mHeaders.put(aHeaderName, values);
	}

	/**
	 * The default order is Cache-Control, User-Agent, Connection, then Accept set to the content
	 * type for FETCH only, then an identity header when the XUI is non-null and non-empty. The
	 * first four value lists are unmodifiable; the identity list is not.
	 */
	private Map<String, List<String>> getDefaultHeaders() {
		final Map<String, List<String>> res = new LinkedHashMap<String, List<String>>();
		{
			final List<String> values = new LinkedList<String>();
			values.add(V_CACHE_CONTROL);
			res.put(H_CACHE_CONTROL, Collections.unmodifiableList(values));
		}
		{
			final List<String> values = new LinkedList<String>();
			values.add(V_USER_AGENT);
			res.put(H_USER_AGENT, Collections.unmodifiableList(values));
		}
		{
			final List<String> values = new LinkedList<String>();
			values.add(V_CONNECTION);
			res.put(H_CONNECTION, Collections.unmodifiableList(values));
		}
		if (Operation.FETCH.equals(mOperation)) {
			final List<String> values = new LinkedList<String>();
			values.add(mContentType);
			res.put(H_ACCEPT, Collections.unmodifiableList(values));
		}
		{
			final List<String> values = new LinkedList<String>();
			if (mXui != null && !"".equals(mXui)) { //$NON-NLS-1$
				values.add(mXui);
				if (mIntendedMode) {
					res.put(H_3GPP_INTENTED_ID, values);
				} else {
					res.put(H_3GPP_ASSERTED_ID, values);
				}
			}
		}
		return res;
	}

	public void removeHeader(final String aHeaderName) {
		mHeaders.remove(aHeaderName);
	}

	@Override
	public String toString() {
		// Includes the whole body, so logging a request writes out its content.
		String res = mOperation + " to " + mUrl //$NON-NLS-1$
				+ " with content\n"; //$NON-NLS-1$
		res += mContent;
		return res;
	}
}
