/*
 * Pairs one RLMI document with the PIDF documents of a NOTIFY body and exposes them through
 * IRLSPresenceInfo getters. The presence list is created on the first addPresence, so
 * getPresenceSet returns null until then. toString prints the RLMI part and then each PIDF,
 * writing a null entry as the word null.
 */
package com.dalvato.presence.simple.rls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RLSNotify implements IRLSPresenceInfo {

	private RLMIDocument rlmiDocument;
	private List<IPidfDocument> presenceSet;

	public RLSNotify() {
		super();
	}

	@Override
	public RLMIDocument getRlmiDocument() {
		return rlmiDocument;
	}

	@Override
	public List<IPidfDocument> getPresenceSet() {
		return presenceSet;
	}

	public void setRlmiDocument(RLMIDocument rlmiDocument) {
		this.rlmiDocument = rlmiDocument;
	}

	public void addPresence(IPidfDocument presence) {
		if (presenceSet == null) {
			presenceSet = new ArrayList<IPidfDocument>();
		}
		presenceSet.add(presence);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[----NOTIFY MESSAGE BODY---");

		buf.append("{rlmi:");
		// An absent RLMI document still gets its closing brace, giving "{rlmi:}".
		if (rlmiDocument != null) {
			buf.append(rlmiDocument).append('}');
		} else {
			buf.append("}");
		}
		if (presenceSet != null) {
			Iterator<IPidfDocument> i = presenceSet.iterator();
			while (i.hasNext()) {
				IPidfDocument pidf = i.next();
				buf.append("{pidf:").append(
						pidf == null ? "null" : pidf.toString()).append("}");
			}
		}
		buf.append("[--------------------------]");
		return buf.toString();
	}
}
