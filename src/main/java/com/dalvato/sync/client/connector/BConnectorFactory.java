package com.dalvato.sync.client.connector;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Connector factory that maps engine database ids to connector names in the "connectors" config
 * block, creates each connector from that block, then initializes it.
 */
public class BConnectorFactory extends BConnectorFactoryBase implements IConnectorFactory {

    /** Class TAG */
    private static final String TAG = "BConnectorFactory - ";

    /** Reference on the config parameters */
    private ServiceParserConfig.TServiceParameters mConfigParams;

    /** name to be used as the connectors container part of the xml */
    private static final String CONNECTORS_ENTRY = "connectors";

    /** List of IAdditionalPIM. Its elements are instanciate and reused after */
    private ListIAdditionalPIM mListIAdditionalPIM;

    /**
     * Table storing the link between the coonectorIDs and their names in the xml
     */
    private HashMap mXmlDbNames;

    /**
     * Constructor.
     * 
     * @param a_ConfigParams
     *            the configuration parameters of the service
     */
    public BConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParams) {
        mConfigParams = a_ConfigParams;

        // Init the HashMap storing the info link to the DataBases
        mXmlDbNames = new HashMap();
        // Each id is a distinct power of two (2 to 2048). Each name must match an entry name under
        // the "connectors" block, or that id gets no connector.
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.CONTACT), "contact");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.FILE), "file");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.ALBUM), "album");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.LIST), "list");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.SN), "sn");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.SMS), "sms");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.APPS), "application");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.MESSAGE), "message");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.PROFILE), "profile");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.FEED), "feed");
        mXmlDbNames.put(new Integer(BConnectorFactoryBase.EVENT), "event");
    }

    /**
     * {@inheritDoc}
     */
    public IDataConnector newConnector(int a_DbId, Object a_Param) throws IOException {
        // Stays null and is returned as null on every failure path: no config, unknown id, no
        // "value" entry, or failed creation.
        IDataConnector oIDataConnector = null;

        // We extract the parameters of the connector from the xml
        if (mConfigParams != null) {
            // We search the name of the connector
            String strConnectorName = (String) mXmlDbNames.get(new Integer(a_DbId));
            if ((strConnectorName != null) && (strConnectorName.length() > 0)) {
                // We search the parameter bloc for this connector
                Map strParams = mConfigParams.getParameters(CONNECTORS_ENTRY, strConnectorName);
                // A block without a "value" entry produces no connector, even when other
                // parameters are present.
                if (strParams != null && strParams.get("value") != null) {

                    // If we have parameters for this connector, we actually create the connector
                    oIDataConnector = newConnector((String) strParams.get("value"));

                    if (oIDataConnector != null) {
                        // Finally we call the initialisation method of the new
                        // connector, passing all the necessary parameters
                        oIDataConnector.initConnector(a_Param, a_DbId, strParams,
                                getListAdditionalPIMFactory(strConnectorName));

                    } else if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG + "newConnector FAILED");
                    }
                } else if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "newConnector invalid config param");
                }
            } else if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "newConnector unknown connector name");
            }
        } else if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "newConnector - mConfigParams is null");
        }

        // We return the new connector to the engine
        return oIDataConnector;
    }

    /**
     * Utility method to analyse the config parameters and extract the IAdditionalPIM data
     * 
     * @param a_ConectorName
     *            the name of the currently treated Connector
     * @return the factory to be used to create the IListAdditionalPIM
     */
    private BListAdditionalPIMFactory getListAdditionalPIMFactory(String a_ConectorName) {
        BListAdditionalPIMFactory result = null;

        // Keys are matched by prefix, so "contact1" and "contactExtra" both attach to the
        // "contact" connector.
        Map additionalPIM = (Map) mConfigParams._parametersList.get("additionalPIMs");
        if (additionalPIM != null) {
            Iterator it = additionalPIM.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (((String) entry.getKey()).startsWith(a_ConectorName)) {
                    if (result == null) {
                        result = new BListAdditionalPIMFactory();
                    }
                    // Values keep the map's iteration order and are cast to Map later, so each
                    // entry must be a Map.
                    result.mParams.add(entry.getValue());

                }
            }
        }

        // Returns null when nothing matches, not an empty factory.
        return result;
    }

    /** {@inheritDoc} */
    public int[] getDeclaredDbIds() {
        int[] result = null;

        if (mConfigParams != null) {
            Map connectors = mConfigParams.getParametersList(CONNECTORS_ENTRY);
            if (connectors != null) {
                // Sized by the number of configured connector entries. Only names known to
                // mXmlDbNames fill a slot, and unfilled slots keep the default 0.
                result = new int[connectors.size()];
                int i = 0;
                // Order follows HashMap iteration, not ascending id.
                Iterator entryIt = mXmlDbNames.entrySet().iterator();
                while (entryIt.hasNext()) {
                    Map.Entry entry = (Map.Entry) entryIt.next();
                    if (mConfigParams.getParameters(CONNECTORS_ENTRY,
                            (String) entry.getValue()) != null) {
                        result[i] = ((Integer) entry.getKey()).intValue();
                        i++;
                    }
                }
            }
        }
        // Null when there is no config or no "connectors" block.
        return result;
    }

    /** Internal class creating or resetting the shared ListIAdditionalPIM on each newListIAdditionalPIM */
    private class BListAdditionalPIMFactory implements IListAdditionalPIMFactory {

        /** List of parameters to be used to create new ListIAdditionalPIM */

        private ArrayList mParams = new ArrayList();

        /**
         * {@inheritDoc}
         */
        public ListIAdditionalPIM newListIAdditionalPIM() {
            // Every factory made by this BConnectorFactory shares one list. Each call clears it,
            // so a list handed out earlier is emptied and refilled by the next call.
            if (mListIAdditionalPIM == null) {
                mListIAdditionalPIM = new ListIAdditionalPIM();
            } else {
                mListIAdditionalPIM.clear();
            }
            for (int i = 0; i < mParams.size(); i++) {
                // The minimal info needed is a className value
                try {
                    // The entry's "value" is a class name loaded by reflection, so the class needs
                    // a public no-argument constructor. configure receives the whole entry map.
                    IAdditionalPIM obj = (IAdditionalPIM) Class
                            .forName((String) ((Map) mParams.get(i)).get("value")).newInstance();
                    obj.configure((Map) mParams.get(i));
                    mListIAdditionalPIM.add(obj);
                } catch (Exception e) {
                    // A class that fails to load, cast, instantiate or configure is only logged
                    // and skipped. The remaining entries are still added.
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG + "newListIAdditionalPIM(): ", e);
                    }
                }
            }

            return mListIAdditionalPIM;
        }
    }
}
