package com.dalvato.tools;

import android.content.Context;

import com.dalvato.phonebook.tools.GenTools;

/**
 * The app's version name, for callers that hold the context as a plain Object.
 */
public class VersionTools
{
	public static String getVersionName(Object a_Context)
	{
		return GenTools.getVersionName((Context) a_Context);
	}
}
