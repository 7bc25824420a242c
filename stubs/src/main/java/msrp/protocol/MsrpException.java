package msrp.protocol;

/**
 * Stand-in for the MSRP library's error (package msrp.protocol, not published in any registry).
 */
@SuppressWarnings("serial")
public class MsrpException extends Exception {

	public MsrpException(String a_Message) {
		super(a_Message);
	}

	public MsrpException(String a_Message, Throwable a_Cause) {
		super(a_Message, a_Cause);
	}
}
