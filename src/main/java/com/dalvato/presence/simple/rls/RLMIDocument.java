package com.dalvato.presence.simple.rls;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An RLMI document is used to notify a client of changes that occurred in the
 * members of a list. It can be contained in a NOTIFY request or in a Multipart
 * body in a NOTIFY request whose subscription was initiated by a list SUBSCRIBE
 * request
 */
public class RLMIDocument {

	// from xml document

	/**
	 * full listName boolean true if the notification contains full state of the
	 * list in question. False if this notification contains partial state of the
	 * list
	 */
	boolean fullState;

	/**
	 * A list name for this NOTIFY.
	 */
	String name;

	/**
	 * A list URI for this NOTIFY.
	 */
	String uri;

	/**
	 * RLMI version corresponding to that notification
	 */
	String version;

	/**
	 * Each item represents the state of a single resource
	 */
	public ArrayList<RLMIResource> resources = new ArrayList<RLMIResource>();

	/**
	 * A logging form: the list attributes first, then each resource's own toString appended with
	 * no separator, all inside one bracket.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(300);
		buf.append("RLMIDocument:[uri=").append(uri).append(", name=").append(name);
		buf.append(", version=").append(version).append(", fullState=").append(fullState);
		// resources starts as an empty list, so a document with no resources still prints its
		// header and closing bracket.
		Iterator<RLMIResource> it = resources.iterator();
		while (it.hasNext()) {
			RLMIResource res = it.next();
			buf.append(res.toString());
		}
		buf.append("]");
		return buf.toString();
	}
}
