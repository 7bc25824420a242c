package com.dalvato.presence.simple.watcher;

/**
 * Read-only view of one watcher entry. WIWatcher reports 0 for both second counts when their
 * attributes are absent.
 */
public interface IWIWatcher {
	/**
	 * The watcher sip uri
	 * @return watcher sip uri
	 */
	public String getUri();
	/**
	 * The watcher id guaranteed to persist
	 * @return watcher id
	 */
	public String getId();
	/**
	 * The watcher status : pending, active, waiting, terminated
	 * @return watcher status
	 */
	public String getStatus();
	/**
	 * The watcher event that triggered the subscription info
	 * @return triggered event
	 */
	public String getEvent();
	/**
	 * A human-readable string contained in the watcher document
	 * @return watcher display name.
	 */
	public String getDisplayName();
	/**
	 * The number of seconds the watcher can stay in the watcher list
	 * @return expiration in seconds
	 */
	public int getExpirationSec();
	/**
	 * The amount of time a watcher has been subscribed
	 * @return amount of time subscribed
	 */
	public int getDurationSubscribedSec();

}
