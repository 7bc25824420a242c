/*
 * Describes a presence document by its tuples, persons and entity, and renders it as XML.
 */
package com.dalvato.presence.simple.rls;

import java.util.List;

public interface IPidfDocument {
	
	/* getter methods */
	
	public List<IPidfTupleInfo> getTuples();

	public List<IPidfPersonInfo> getPersons();

	public String getEntity();
	
	/* generators */
	
	public String toXML();
	
}
