/*
 * Phone-call manager for the phonebook app. It reports no database components, and its roaming
 * settings are stored through PreferencesManager: sync while roaming, "don't prompt" for the
 * roaming popup, and whether that popup was validated.
 */
package com.dalvato.app.service;

import android.content.Context;

import com.dalvato.provider.PreferencesManager;
import com.dalvato.service.BPhoneCallManager;
import com.dalvato.service.IDatabaseComponent;

import java.util.List;

public class PBPhoneCallManager extends BPhoneCallManager {
	private static final String TAG = "PhoneCallManager - ";
	
	public PBPhoneCallManager() {}
	
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}
	
	@Override
	protected boolean isSyncWhileRoaming(Context a_Context) {
		// The four roaming hooks pass the Context straight to the matching PreferencesManager
		// method.
		return PreferencesManager.isSyncWhileRoaming(a_Context);
	}
	
	@Override
	protected boolean isRoamingPopupDontPrompt(Context a_Context) {
		return PreferencesManager.isRoamingPopupDontPrompt(a_Context);
	}
	
	@Override
	protected void setRoamingPopupValidated(Context a_Context, boolean a_RoamingPopupValidated) {
		PreferencesManager.setRoamingPopupValidated(a_Context, a_RoamingPopupValidated);
	}
	
	@Override
	protected boolean isRoamingPopupValidated(Context a_Context) {
		return PreferencesManager.isRoamingPopupValidated(a_Context);
	}
}
