package msrp.protocol;

/**
 * Stand-in for the MSRP library's listener (package msrp.protocol, not published in any registry):
 * data received on a session and the state of a transfer.
 */
public interface MsrpEventListener {

	void msrpDataReceived(byte[] a_Data, String a_MimeType);

	void msrpDataTransfered();

	void msrpTransferAborted();

	void msrpTransferError(String a_Error);

	void msrpTransferProgress(long a_CurrentSize, long a_TotalSize);
}
