/*
 * Pairs a list of presence documents with one RLMI list document.
 */
package com.dalvato.presence.simple.rls;

import java.util.List;

public interface IRLSPresenceInfo {

	public List<IPidfDocument> getPresenceSet();

	public RLMIDocument getRlmiDocument();

}
