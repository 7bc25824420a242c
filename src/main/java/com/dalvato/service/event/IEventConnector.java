package com.dalvato.service.event;

import android.content.Context;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;

/**
 * Platform side of the feed and message sync connectors: maps contacts to their server GUID and
 * back, and hears of the events the server added or replaced.
 */
public interface IEventConnector
{
	long getContactGUID(Context a_Context, long a_ContactId);

	ContactHandle getContactHandle(Context a_Context, long a_ContactGUID, ContactAccess a_ContactAccess);

	boolean onInsertEntry(Context a_Context, TEvent a_Event);

	boolean onUpdateEntry(Context a_Context, TEvent a_Event);
}
