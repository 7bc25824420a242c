package com.dalvato.presence.simple.watcher;

import java.util.List;

/**
 * Root of a parsed watcherinfo document. Version and state are raw attribute strings, null when
 * absent.
 */
public interface IWatcherInfo {
	/**
	 * The monotonically increasing, one-up version counter for this document
	 * @return A version number associated to this document.
	 */
	public String getVersion();
	/**
	 * The possible states are:
	 *    - full
	 *    - partial
	 * @return the current state for this document.
	 */
	public String getState();
	/**
	 * All the associated watcher lists
	 * @return List of IWIWatcherList
	 */
	public List<IWIWatcherList> getWatcherLists();
}
