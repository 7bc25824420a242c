/*
 * Declares a single no-argument, no-result init() method for implementers to supply.
 */
package com.dalvato.presence.xmpp;

public interface IResourceWrapper {

	public void init();

}
