package com.dalvato.app.service;

// Callback for changes to the contact content.
public interface ContactContentObserver {
	// This method is called when a change occurs to the watched content.
	void onContactContentChanged();
}
