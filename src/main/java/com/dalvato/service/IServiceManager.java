package com.dalvato.service;

import android.content.Context;

import java.util.List;

/**
 * The host of the service components (DeviceService): gives them the context, the log,
 * the configuration and a way to start a component.
 */
public interface IServiceManager {
	/**
	 * @return the context of the host service
	 */
	Context getContext();

	void debug(final String a_Text);

	void warning(final String a_Text);

	void error(final String a_Text);

	/**
	 * Starts a component on the host's thread.
	 */
	void startComponent(final Object a_Intent, final IServiceComponent a_Component);

	/**
	 * Called when a component is started by name.
	 */
	void onStartComponent(final Object a_Intent, final IServiceComponent a_Component);

	/**
	 * @return the components listed in the service configuration
	 */
	List<ServiceParserConfig.TServiceComponentClass> loadConfig();
}
