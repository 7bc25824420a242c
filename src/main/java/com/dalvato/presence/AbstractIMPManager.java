/*
 * Base for instant-messaging and presence managers: subclasses implement connecting, joining
 * rooms, subscribing to buddies and sending messages. This class keeps a contact manager and a
 * single aggregated event listener for them to use. Logging goes through one static ILogger shared
 * by every manager, and the static log helpers check it for null and silently drop messages until
 * setLogger installs one.
 */
package com.dalvato.presence;

import java.util.Map;

public abstract class AbstractIMPManager {
	
	/**
	 * Holds at most one listener; addAggregatedEventListener overwrites it rather than appending.
	 */
	private  IMPAggregatedEventListener eventListener;
	private  IContactManager contactManager;
	
	/**
	 * Our logger. You can set it with setLogger.
	 * It's initialized to null, so nothing is logged until you set your own implementation
	 */
	public static ILogger logger =null;
	/**
	 * Set your own logger. Purely facultative
	 */
	public static void setLogger(ILogger l) { logger = l; }

	/**
	 * Each helper forwards to the logger only when one is set, so callers never need their own
	 * null check.
	 */
	public static void logd(String tag, String message) {
		if (logger!=null) {
			logger.debug(tag, message);
		}
	}
	
	public static void logd(String tag, String message, Exception e) {
		if (logger!=null) {
			logger.debug(tag, message, e);
		}
	}
	
	/**
	 * Throwable overload for errors that are not Exceptions; no info or warn form exists for them.
	 */
	public static void logd(String tag, String message, Throwable e) {
		if (logger!=null) {
			logger.debug(tag, message, e);
		}
	}
	
	public static void logi(String tag, String message) {
		if (logger!=null) {
			logger.info(tag, message);
		}
	}
	
	public static void logi(String tag, String message, Exception e) {
		if (logger!=null) {
			logger.info(tag, message, e);
		}
	}
	
	public static void logw(String tag, String message) {
		if (logger!=null) {
			logger.warn(tag, message);
		}
	}
	
	public static void logw(String tag, String message, Exception e) {
		if (logger!=null) {
			logger.warn(tag, message, e);
		}
	}
	
	public static void loge(String tag, String message) {
		if (logger!=null) {
			logger.error(tag, message);
		}
	}
	
	public static void loge(String tag, String message, Exception e) {
		if (logger!=null) {
			logger.error(tag, message, e);
		}
	}
	
	public static void loge(String tag, String message, Throwable t) {
		if (logger!=null) {
			logger.error(tag, message, t);
		}
	}
	
	/**
	 * To set a contact manager, implement it
	 * @param contactManager
	 */
	public void setContactManager(IContactManager contactManager) {
		this.contactManager = contactManager;
	}
	
	public IContactManager getContactManager() {
		return this.contactManager;
	}
	
	public IMPAggregatedEventListener getAggregatedEventListener() {
		return this.eventListener;
	}
	
	public void addAggregatedEventListener(IMPAggregatedEventListener el) {
		this.eventListener = el;
	}
	
	
	public abstract void connect(IConnectionConfiguration configuration, String username, String password, String resource, String entryServer, String realm, Map<String,Object> options);
	
	public abstract String joinRoom (String room, String nick, String password, boolean history, boolean notifications);
	
	public abstract void subscribeToBuddies (String[] buddies);
	
	public abstract String talk (String to, String body, String id);
	
}
