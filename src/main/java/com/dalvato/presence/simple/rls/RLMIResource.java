/*
 * Holds one resource entry of an RLMI list as parseResource fills it: the uri, the name and the
 * attributes of its instance element, which stay null when absent. The constants name state and
 * reason values, and toString prints every instance field.
 */
package com.dalvato.presence.simple.rls;

public class RLMIResource {

	String name;

	public String uri;

	public static final String STATE_PENDING = "pending";
	public static final String STATE_ACTIVE = "active";
	public static final String STATE_TERMINATED = "terminated";
	public static final String REASON_REJECTED = "rejected";

	String instanceId;

	String instanceCid;

	public String instanceState;

	public String instanceReason;

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(300);

		buf.append("Resource:{").append("uri=").append(uri).append(", name=")
				.append(name).append(", instanceId=").append(
						instanceId);
		buf.append(", instanceState=").append(instanceState).append(
				", instanceCid=").append(instanceCid);
		buf.append(", instanceReason=").append(instanceReason).append("}");

		return buf.toString();
	}
}
