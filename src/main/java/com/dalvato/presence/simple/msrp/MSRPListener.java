/*
 * Implements the MSRP event callbacks by logging each event name under a fixed tag, without using
 * the received data, error text or progress counts; the constructor keeps a name and the SIP
 * manager in fields.
 */
package com.dalvato.presence.simple.msrp;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.simple.SipSimpleManager;

import msrp.protocol.MsrpEventListener;

public class MSRPListener implements MsrpEventListener {

	private String name;
	
	private SipSimpleManager manager;

	public MSRPListener(SipSimpleManager manager,String name) {
		this.name = name;
		this.manager=manager;
	}

	/**
	 * Both the data and the MIME type are ignored; only the arrival is logged.
	 */
	@Override
	public void msrpDataReceived(byte[] data, String mimeType) {
		AbstractIMPManager.logi("MSRPListener", "msrpDataReceived");
	}

	@Override
	public void msrpDataTransfered() {
		AbstractIMPManager.logi("MSRPListener", "msrpDataTransfered");

	}

	@Override
	public void msrpTransferAborted() {
		AbstractIMPManager.logi("MSRPListener", "msrpTransferAborted");
	}

	@Override
	public void msrpTransferError(String error) {
		AbstractIMPManager.logi("MSRPListener", "msrpTransferError");
	}

	@Override
	public void msrpTransferProgress(long currentSize, long totalSize) {
		AbstractIMPManager.logi("MSRPListener", "msrpTransferProgress");
	}

}
