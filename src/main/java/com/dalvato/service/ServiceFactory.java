/*
 * Creates, upgrades, starts, binds and destroys the components listed by the manager's config,
 * keeping them in a map by name. open must run first, since the start and bind methods only look
 * up what open stored. close then destroys everything. Components publish named share objects into
 * one map that is passed to each component's onCreate, in config order.
 */
package com.dalvato.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceFactory {
	private final IServiceManager _ServiceManager;
	/**
	 * Maps component name to IServiceComponent. A later config entry with the same name replaces
	 * the earlier one in the map.
	 */
	private Map _ServiceComponents;

	public ServiceFactory(final IServiceManager a_ServiceManager) {
		_ServiceManager = a_ServiceManager;
		_ServiceComponents = new HashMap();
	}

	/**
	 * open the service it's where the service will be constructed and started
	 * if needed.
	 * 
	 * @param a_OldVersion is the last version code
	 * @param a_NewVersion is the current version code
	 * 
	 * @return boolean true if the service is open, otherwise false
	 */
	public boolean open(final int a_OldVersion, final int a_NewVersion) {
		List services = _ServiceManager.loadConfig();
		// One map instance goes to every onCreate. Component N sees the share objects of
		// components 0 to N-1, and one that keeps the reference also sees entries added later.
		Map shareObjects = new HashMap();
		boolean result;

		// A null or empty config gives false. Otherwise the result is true even if every entry is
		// disabled or fails to instantiate.
		if ((services != null) && (services.size() > 0)) {
			for (int i = 0; i < services.size(); i++) {
				ServiceParserConfig.TServiceComponentClass componentClass = (ServiceParserConfig.TServiceComponentClass) services.get(i);
				_ServiceManager.debug("newComponent - onCreate"
						+ ", name = " + componentClass._name
						+ ", enable = " + componentClass._enable
						+ ", class = " + componentClass._class
						+ ", autostart = " + componentClass._autoStart
						+ ", parameters = " + componentClass._parameters);

				if (componentClass._enable) {
					final IServiceComponent component = newServiceComponent(componentClass._class);

					if (component != null) {
						// The order per component is onCreate, then onUpgrade when the versions
						// differ (e.g. 3 to 4), then onStart(null) if autostart is set, and only
						// then is its share object collected.
						component.onCreate(_ServiceManager, componentClass._parameters, shareObjects);

						if (a_OldVersion != a_NewVersion) {
							component.onUpgrade(a_OldVersion, a_NewVersion);
						}

						if (componentClass._autoStart) {
							// Called directly on the thread running open, not through the
							// manager's Handler, and with a null intent.
							component.onStart(null);
						}
						ShareObject shareObject = component.getShareObject();

						if (shareObject != null) {
							// Share objects are published only when both the name and the object
							// are non-null.
							if (shareObject.getName() != null && shareObject.getShareObject() != null) {
								shareObjects.put(shareObject.getName(), shareObject);
							}
							
						}
						_ServiceComponents.put(componentClass._name, component);
					} else {
						_ServiceManager.error("newComponent - impossible to create component be sure that a default constructor exist in " +
								componentClass._name);
					}
				} else {
					_ServiceManager.debug("component disable, name = " + componentClass._name);
				}
			}
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * close the service it's where the service will be destroyed
	 */
	public void close() {
		// Clearing after onDestroy leaves the map empty, so a second close destroys nothing twice.
		if (_ServiceComponents != null) {
			final Iterator it = _ServiceComponents.values().iterator();

			while (it.hasNext()) {
				final IServiceComponent component = (IServiceComponent) it.next();
				component.onDestroy();
			}

			_ServiceComponents.clear();
		}
	}

	/**
	 * new service component
	 * 
	 * @param a_Class is name of class
	 * 
	 * @return the IServiceComponent created
	 */
	private IServiceComponent newServiceComponent(final String a_Class) {
		try {
			// Needs a public no-argument constructor. A failure is reported as a warning and
			// yields null, which open reports as an error.
			return (IServiceComponent) Class.forName(a_Class).newInstance();
		} catch (final IllegalAccessException ex) {
			_ServiceManager.warning("IllegalAccessException : " + ex.toString());
		} catch (final InstantiationException ex) {
			_ServiceManager.warning("InstantiationException : " + ex.toString());
		} catch (final ClassNotFoundException ex) {
			_ServiceManager.warning("ClassNotFoundException : " + ex.toString());
		}

		return null;
	}

	/**
	 * Returns true only when a start was handed to the manager. A null or unknown name, or a
	 * component that is already started, returns false.
	 */
	public boolean startComponent(final Object a_Intent, final String serviceName) {
		_ServiceManager.debug("start component serviceName " + serviceName);
		if (serviceName == null) {
			return false;
		} else {
			IServiceComponent component = (IServiceComponent) _ServiceComponents.get(serviceName);
	
			if (component == null) {
				_ServiceManager.error("start component serviceName not found" + serviceName);
				return false;
			} else {
				if (!component.isStarted()) {
					_ServiceManager.debug("start component " + component.getClass().getName());
					_ServiceManager.startComponent(a_Intent, component);
					return true;
				} else {
					return false;
				}
			}
		}
		
	}

	/**
	 * start all components
	 */
	public void startAllComponent(final Object a_Intent) {
		// Skips components that are already started. The start order follows HashMap iteration and
		// is unspecified.
		final Iterator it = _ServiceComponents.values().iterator();

		while (it.hasNext()) {
			final IServiceComponent component = (IServiceComponent) it.next();
			if (!component.isStarted()) {
				_ServiceManager.debug("start component " + component.getClass().getName());
				_ServiceManager.startComponent(a_Intent, component);
			}
		}
	}

	/**
	 * start component onBind
	 * 
	 * @param a_Intent
	 * @return Object if no component get the onBind return null otherwise
	 *          return Object binder
	 */
	public Object onBind(final Object a_Intent, final String a_ServiceName) {
		// With no name, returns the first non-null binder in map iteration order. With a name,
		// starts the component synchronously if needed and then binds it. An unknown name returns
		// null.
		Object binder = null;

		if (_ServiceComponents != null) {
			_ServiceManager.debug("onBind component serviceName " + a_ServiceName);
			if (a_ServiceName == null) {
				final Iterator it = _ServiceComponents.values().iterator();

				while (it.hasNext()) {
					final IServiceComponent component = (IServiceComponent) it.next();
					binder = component.onBind(a_Intent);
					
					if (binder != null) {
						_ServiceManager.debug("onBind with component " + component.getClass().getName());
						break;
					}
				}
			} else {
				IServiceComponent component = (IServiceComponent) _ServiceComponents.get(a_ServiceName);
	
				if (component == null) {
					_ServiceManager.error("onBind component serviceName not found" + a_ServiceName);
				} else {
					if (!component.isStarted()) {
						_ServiceManager.debug("start component " + component.getClass().getName());
						_ServiceManager.onStartComponent(a_Intent, component);
					}
					
					binder = component.onBind(a_Intent);
				}
			}
		}

		return binder;
	}
}
