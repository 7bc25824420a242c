package msrp.protocol;

/**
 * Stand-in for the MSRP library's connected session (package msrp.protocol, not published in any
 * registry): the two MSRP paths it joins.
 */
public class MsrpInternalSession {

	private final String mTo;
	private final String mFrom;

	public MsrpInternalSession(String a_To, String a_From) {
		mTo = a_To;
		mFrom = a_From;
	}

	/** @return the remote MSRP path */
	public String getTo() {
		return mTo;
	}

	/** @return the local MSRP path */
	public String getFrom() {
		return mFrom;
	}
}
