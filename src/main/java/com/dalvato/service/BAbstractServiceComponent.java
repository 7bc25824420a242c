package com.dalvato.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of an IServiceComponent.
 */
public abstract class BAbstractServiceComponent implements IServiceComponent {
    /**
     * {@inheritDoc}
     */
    public ShareObject getShareObject() {
        // Can be overriden by the child
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void onCreate(final IServiceManager a_ServiceManager, final Map a_ConfigParams,
            final Map a_ShareObjects) {
	// Can be overriden by the child
    }

    /**
     * {@inheritDoc}
     */
    public void onCreate(final IServiceManager a_ServiceManager,
            final ServiceParserConfig.TServiceParameters a_ConfigParams, final Map a_ShareObjects) {
	// Stays null when no parameters are given, so the map-based onCreate receives null rather than
	// an empty map.
	Map configParamsMap = null;

	if (a_ConfigParams != null) {
	    configParamsMap = new HashMap(a_ConfigParams._parameters.size());
	    
	    // Parse the config parameters
	    for (final Iterator it = a_ConfigParams._parameters.keySet().iterator(); it.hasNext();) {
		final String key = (String)it.next();
		
                final Map content = (Map)a_ConfigParams._parameters.get(key);
                // Each parameter is a map of attributes. Only its "value" entry is kept, and
                // parameters without one are dropped.
                if (content != null && content.get("value") != null) {
                    configParamsMap.put(key, content.get("value"));
                }
	    }
	}
        // Subclasses normally override the map-based variant, which this overload delegates to.
        onCreate(a_ServiceManager, configParamsMap, a_ShareObjects);
    }

    /**
     * {@inheritDoc}
     */
    public void onStart(final Object a_BundleParams) {
	// Can be overriden by the child
    }

    /**
     * {@inheritDoc}
     */
    public Object onBind(final Object a_Intent) {
	// Can be overriden by the child
	return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getDatabaseComponents() {
	// Can be overriden by the child
	return null;
    }
    
    /**
    * {@inheritDoc}
    */
    public boolean isStarted() {
        // Can be overriden by the child
        return true;
    }
}
