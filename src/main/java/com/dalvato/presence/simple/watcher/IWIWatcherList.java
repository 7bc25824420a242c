package com.dalvato.presence.simple.watcher;

import java.util.List;

/**
 * One watcher-list element: the watched resource, its event package, and its watchers.
 * WIWatcherList returns null, not an empty list, when no watcher was parsed.
 */
public interface IWIWatcherList {

	/**
	 * The term in the presence/own-presence event package about which watcher information is being reported. Note that this
	 * value may be different from the Request-URI of the SUBSCRIBE that established the subscription to the "watcherinfo" event
	 * package
	 * @return resource uri
	 */
	public String getResource();
	/**
	 * The subscription package for which observation count is requested
	 * @return package
	 */
	public String getPackage();
	/**
	 * The associated List of watchers for this package
	 * @return the list of watchers
	 */
	public List<IWIWatcher> getWatchers();
}
