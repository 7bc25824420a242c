/*
 * Mutable holder for one PIDF tuple: its status, service id and version, contact and extension
 * elements. PidfDocument.toXML reads it through the IPidfTupleInfo getters. validate checks the
 * id, the one field it requires, and toString prints only the fields that are set. setServiceId
 * stores the string of an RCSServiceId constant rather than free text.
 */
package com.dalvato.presence.simple.rls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PidfTupleInfo implements IPidfTupleInfo {

	protected String id;

	/**
	 * closed: used to indicate that information that the service provided is
	 * temporarily no longer available
	 * 
	 * open: used to indicate that the service is available for use
	 * 
	 * open == online?
	 */
	protected String status;

	protected String serviceId;

	protected String serviceVersion;

	protected String contact;

	protected String note;

	/**
	 * Defaults to 0. toString treats only -1 as unset, so a timestamp of 0 is printed.
	 */
	protected long timestamp;

	protected String deviceID;

	protected String relationship;

	protected String willingness;

	protected Map<String, String[]> extensions;

	/**
	 * Only the id is required: a null id fails here with RLMIParserException, whereas toXML would
	 * write a fixed id in its place.
	 */
	public void validate() throws RLMIParserException {
		if (id == null) {
			throw new RLMIParserException("Mandatory element tuple.id is missing");
		}
	}

	/**
	 * The map is created on first use. Adding the same element name again replaces its earlier
	 * namespace-and-value array.
	 */
	public void addExtension(String element, String[] nameSpaceAndvalue) {
		if (extensions == null) {
			extensions = new HashMap<String, String[]>();
		}
		extensions.put(element, nameSpaceAndvalue);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}

	@Override
	public String getServiceVersion() {
		return serviceVersion;
	}

	@Override
	public String getContact() {
		return contact;
	}

	@Override
	public String getNote() {
		return note;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String getWillingness() {
		return willingness;
	}

	@Override
	public String getDeviceID() {
		return deviceID;
	}

	@Override
	public Map<String, String[]> getExtensions() {
		// Null until addExtension or setExtensions is called.
		return extensions;
	}

	@Override
	public String getRelationship() {
		return relationship;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Stores the constant's string, so IM_PAGER becomes org.openmobilealliance:IM-pager-mode. A
	 * null argument throws NullPointerException.
	 */
	public void setServiceId(RCSServiceId sid) {
		this.serviceId = sid.getValue();
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setWillingness(String willingness) {
		this.willingness = willingness;
	}

	public void setExtensions(Map<String, String[]> extensions) {
		this.extensions = extensions;
	}

	/**
	 * Prints each set field as name:value,. Extension arrays print with their indexes, so foo
	 * mapped to {ns, v} gives foo->(0)ns(1)v,.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(300);
		if (id != null) {
			buf.append("{id:").append(id).append(',');
		}
		if (status != null) {
			buf.append("status:").append(status).append(',');
		}
		if (serviceId != null) {
			buf.append("serviceId:").append(serviceId).append(',');
		}
		if (serviceVersion != null) {
			buf.append("serviceVersion:").append(serviceVersion).append(',');
		}
		if (contact != null) {
			buf.append("contact:").append(contact).append(',');
		}
		if (note != null) {
			buf.append("note:").append(note).append(',');
		}
		if (timestamp != -1) {
			buf.append("timestamp:").append(timestamp).append(',');
		}
		if (willingness != null) {
			buf.append("willingness:").append(willingness).append(',');
		}
		if (deviceID != null) {
			buf.append("deviceID:").append(deviceID).append(',');
		}
		if (relationship != null) {
			buf.append("relationship:").append(relationship).append(',');
		}
		if (extensions != null) {
			buf.append("extensions:[");
			Iterator<Map.Entry<String,String[]>> itm = extensions.entrySet().iterator();
			while (itm.hasNext()) {
				Map.Entry<String,String[]> mEntry = itm.next();
				buf.append(mEntry.getKey()).append("->");
				for (int j = 0; j < mEntry.getValue().length; j++) {
					buf.append('(').append(j).append(')').append(mEntry.getValue()[j]);
				}
				buf.append(',');
			}
			buf.append("]");
		}
		buf.append('}');
		return buf.toString();
	}

}
