/*
 * PEP item whose payload is a single activity string.
 */
package com.dalvato.presence;

public interface IActivity extends IPEPItem {
	public String getActivity();
}
