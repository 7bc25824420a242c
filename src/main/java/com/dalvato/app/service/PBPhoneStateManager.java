/*
 * Fills the BPhoneStateManager hooks with empty behaviour. SIM MCC debugging is off, no previous
 * SIM number is known, and the SIM save and Wi-Fi callbacks do nothing.
 */
package com.dalvato.app.service;

import android.content.Context;

import com.dalvato.service.BPhoneStateManager;

public class PBPhoneStateManager extends BPhoneStateManager {
	@Override
	protected boolean debugSimMCC() {
		return false;
	}
	
	@Override
	protected void sendSimMcc(Context a_Context) {
	}
	
	@Override
	protected String getPreviousSimNumber() {
		return null;
	}

	@Override
	protected void saveSimNumber(String a_SimNumber) {
	}

	@Override
	protected void wifiActivationDone() {
	}

	@Override
	protected void wifiDeactivationDone() {
	}
}
