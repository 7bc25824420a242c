package com.dalvato.service.event;

import android.content.Context;

/**
 * Texts an event row gives to the screens that show it: names, data, time and service.
 */
public interface IEvent
{
	String getDisplayMainName(Context a_Context, String a_NamePartToSearch);

	String getDisplaySecondName(Context a_Context, String a_NamePartToSearch);

	String getDisplayData(Context a_Context, String a_ContactData);

	String getDisplayTime(Context a_Context, boolean a_DisplayFewTimeInfo);

	String getDisplayTimeNoText(Context a_Context, boolean a_DisplayFewTimeInfo);

	int getDisplayService(Context a_Context);
}
