package com.dalvato.service;

import java.util.Map;

public interface IServiceComponent extends IDatabaseProviderComponent {
	/**
	 * return true if started
	 */
	boolean isStarted();
	/**
	 * called before started
	 */
	void onCreate(final IServiceManager a_ServiceManager, 
	        final ServiceParserConfig.TServiceParameters a_Parameters, 
	        final Map a_ShareObjects);
	/**
	 * @param newVersion is the new version
	 * @param oldVersion is the last version
	 */
	void onUpgrade(final int oldVersion, final int newVersion);
	/**
	 * called after created and upgrade
	 */
	void onStart(final Object a_Intent);
	/**
	 * called when destroyed
	 */
	void onDestroy();
	/**
	 * Get the shared object of this service component
	 * 
	 * @return null if there is not.
	 */
	ShareObject getShareObject();
	/**
	 * called when from onBind
	 */
	Object onBind(final Object a_Intent);
}
