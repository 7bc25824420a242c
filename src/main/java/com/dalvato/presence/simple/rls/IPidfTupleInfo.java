package com.dalvato.presence.simple.rls;

import java.util.Map;

public interface IPidfTupleInfo {
	
	/** filed "status" note:	
     * closed: used to indicate information that the service provided is
     * 	temporarily no longer available
     *
	 * open: used to indicate that the service is available for use
	 * 
	 * open == online?
	 */

	
	public enum RCSServiceId {
		/**
		 * These constants are interface fields, so the enum can use them even though they are
		 * declared further down. UNKNOWN carries the literal "unknown".
		 */
		SPEECH(RCS_SERVICE_ID_SPEECH), //
		VIDEOTELEPHONY(RCS_SERVICE_ID_VIDEOTELEPHONY), //
		VIDEOSHARE(RCS_SERVICE_ID_VIDEOSHARE), //
		IMAGESHARE(RCS_SERVICE_ID_IMAGESHARE), //
		IM_SESSION(RCS_SERVICE_ID_IM_SESSION), //
		FILE_TRANSFER(RCS_SERVICE_ID_FILE_TRANSFER), //
		IM_PAGER("org.openmobilealliance:IM-pager-mode"), //
		UNKNOWN("unknown");//
		
		private final String value;

		RCSServiceId(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/* default possible values for service-id */
	
	public final static String RCS_SERVICE_ID_SPEECH = "org.3gpp.cs-speech";

	public final static String RCS_SERVICE_ID_VIDEOTELEPHONY = "org.3gpp.cs-videotelephony";
	public final static String RCS_SERVICE_ID_VIDEOSHARE = "org.gsma.videoshare";
	public final static String RCS_SERVICE_ID_IMAGESHARE = "org.gsma.imeageshare";
	public final static String RCS_SERVICE_ID_IM_SESSION = "org.openmobilealliance:IM-session";
	public final static String RCS_SERVICE_ID_FILE_TRANSFER = "org.openmobilealliance:File-Transfer";

	/**
	 * Written unchanged into status/basic by PidfDocument.toXML, after XML escaping.
	 */
	public String getStatus();

	public String getServiceId();

	public String getServiceVersion();

	public String getContact();

	public String getId();

	public String getNote();

	/**
	 * A plain long with no null state; PidfTupleInfo.toString treats -1 as unset.
	 */
	public long getTimestamp();

	public String getWillingness();

	public String getRelationship();

	public String getDeviceID();

	/** key: element name, value: namespace and value */
	public Map<String, String[]> getExtensions();

}
