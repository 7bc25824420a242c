package com.dalvato.sync.client.connector.pim.contact;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Class implementation of the Contact connector layer of the Client Engine, used to manipulate
 * the user contact database of the device.
 * It includes all the methods needed throughout the synchronization process for the database to
 * update itself with the server changes.
 * 
 */
public class BContactConnector extends BPimConnector implements IDataConnector {

    /** Specifies if formatted name is supported by this ContactList */
    protected boolean mSupportFormattedName;

    /** Specifies if the name is supported by this ContactList */
    protected boolean mSupportName;

    /** DBId link to this connector*/
    protected int _DbId;
    
    /** Use the server Id as local ID for mapping */
    protected boolean mUseServerId;

    /**
     * Default constructor of <code>BContactConnector</code>.
     */
    public BContactConnector() {
        // Set default content type and encoding information about Contact sync
        _clientDbName = "./Address";
        // Declares vCard 2.1 as the encoding of synced contacts.
        _encodingContentType = "text/x-vcard";
        _encodingVersion = "2.1";
        _revisionIndex = Contact.REVISION;

    }

    /** {@inheritDoc} */
    public void initConnector(Object a_Param, int a_DbId, Map a_XmlStrParam,
            Object a_AdditionalParam) throws IOException {

        IListAdditionalPIMFactory listAdditionalPIMFactory =
            (IListAdditionalPIMFactory) a_AdditionalParam;
        
        if (listAdditionalPIMFactory != null) {
            // The list comes from a factory shared across connectors and is cleared on every
            // newListIAdditionalPIM call. Creating another connector from the same
            // BConnectorFactory refills this list.
            _ListIAdditionalPIM = listAdditionalPIMFactory.newListIAdditionalPIM();
            if (_ListIAdditionalPIM != null) {
                // a_Param is cast to Context here only when a factory was given.
                _ListIAdditionalPIM.init((Context) a_Param);
            }

        }

        // The factory is passed on even when null. _pimList is used right away for the field
        // checks, so it must not be null.
        _pimList = ContactFactory.getContactList(a_DbId, a_Param, a_XmlStrParam,
                listAdditionalPIMFactory);
        
        // Check for Formatted Name support
        mSupportFormattedName = _pimList.isSupportedField(Contact.FORMATTED_NAME);

        // Check for Name support
        mSupportName = _pimList.isSupportedField(Contact.NAME);
            
        // Kept for itemStatus, which passes it to the mapping update.
        _DbId = a_DbId;
    }

    /**
     * {@inheritDoc}
     */
    public boolean useNatifSyncAdapter() {
        // Valid only after initConnector, because _pimList is null before that.
        return _pimList.usePersonalSyncAdapter();
    }
    
    /**
     * Sets whether the server Id is used as local ID for mapping.
     */
    public void useServerId(boolean a_Use) {
        mUseServerId = a_Use;
    }

    /** {@inheritDoc} */
    protected PIMItem createItem() {
        return ((ContactList) _pimList).createContact();
    }

    /** {@inheritDoc} */
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_SyncItem) throws SyncException {
        // Only a successful add is adjusted. With mUseServerId, the item's SyncId is replaced by
        // its Uid.
        TSyncId result = super.addEntry(a_ParentId, a_SyncItem);
        if (result != null) {
            if (mUseServerId) {
                result.mUseServerId = true;
                a_SyncItem.SyncId = a_SyncItem.Uid;
            }
        }
        
        return result;
    }
    
    /** {@inheritDoc} */
    protected void deleteItem(PIMItem a_PimItem) throws SyncException {
        try {
            // Extra PIM data is removed before the contact itself. A PIMException from either step
            // becomes SyncException(12).
            if (_ListIAdditionalPIM != null) {
                _ListIAdditionalPIM.delete(a_PimItem);
            }

            ((ContactList) _pimList).removeContact((Contact) a_PimItem);
        } catch (PIMException e) {
            // If we cannot delete it, then return error
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(e);
            }
            throw new SyncException(SyncException.ITEM_ACCESS_ERROR);
        }
    }

    /** {@inheritDoc} */
    protected String getDisplayName(PIMItem a_PimItem) {
        String result = null;
        Contact contact = (Contact) a_PimItem;
        try {
            // First look if we have a FormattedName field
            if (mSupportFormattedName) {
                try {
                    // The formatted name is returned as is, even when null. Only
                    // IndexOutOfBoundsException falls back to the Name field.
                    result = contact.getString(Contact.FORMATTED_NAME, 0);

                    return result;
                } catch (IndexOutOfBoundsException e) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("getDisplayName() - No Formatted name, we build it");
                    }
                }
            }

            // Then try to build it with the Name field
            if (mSupportName) {
                // Get the Name field
                String[] name = contact.getStringArray(Contact.NAME, 0);

                if (name != null) {
                    if ((name.length > 0) && (name[0] != null)) {
                        result = name[0];
                    }

                    if ((name.length > 1) && (name[1] != null)) {
                        if (result != null) {
                            result = result + " " + name[1];
                        } else {
                            result = name[1];
                        }
                    }

                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("getDisplayName() - " + result);
                    }
                }

                // Null when the Name array is null or both elements are null.
                return result;
            }

            return null;
        } catch (IllegalArgumentException e) {
            // Each of these three exceptions yields null instead of propagating.
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(e);
            }
            return null;
        } catch (IndexOutOfBoundsException e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(e);
            }
            return null;
        } catch (UnsupportedFieldException e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(e);
            }
            return null;
        }
    }

    /** {@inheritDoc} */
    protected String getDeterminingFieldsHashCode(PIMItem a_PimItem) {
        String determiningFields = null;

        // First look if we have a FormattedName field, use it if do
        if (_pimList.isSupportedField(Contact.FORMATTED_NAME)) {
            try {
                determiningFields = a_PimItem.getString(Contact.FORMATTED_NAME, 0);
                // A non-null formatted name short-circuits. A null value falls through to the Name
                // field.
                if (determiningFields != null) return String.valueOf(determiningFields.hashCode());
            } catch (IndexOutOfBoundsException e) {
                // The FormattedName might not be set
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug("getHashCodeOnDeterminingFields() - "
                                    + "No Formatted name, we build it");
                }
            }
        }

        // Try to build it with the Name field if the FormattedName is
        // not supported or we get an IndexOutOfBoundsException
        if (_pimList.isSupportedField(Contact.NAME)) {
            // Get the Name field
            String[] name = a_PimItem.getStringArray(Contact.NAME, 0);

            // Order is name[3], then name[0], then name[1], separated by spaces. For example,
            // {"Smith", "John", null, "Dr"} gives "Dr Smith John" before hashing.
            if ((name != null) && (name.length > 3) && (name[3] != null)) {
                determiningFields = name[3];
            }

            if ((name != null) && (name.length > 0) && (name[0] != null)) {
                if (determiningFields != null) {
                    determiningFields = determiningFields + " " + name[0];
                } else {
                    determiningFields = name[0];
                }
            }

            if ((name != null) && (name.length > 1) && (name[1] != null)) {
                if (determiningFields != null) {
                    determiningFields = determiningFields + " " + name[1];
                } else {
                    determiningFields = name[1];
                }
            }
        }

        // The result is String.hashCode in decimal, so different names can collide. Null when no
        // usable field exists.
        if (determiningFields != null) return String.valueOf(determiningFields.hashCode());
        else return null;
    }

    /** {@inheritDoc} */
    protected void initEncoder() {
        // Created once and reused, so the encoder keeps the _ListIAdditionalPIM set when it was
        // first built.
        if (_pimObjectEncoder == null) {
            _pimObjectEncoder = new BContactObjectEncoder(_pimList, _ListIAdditionalPIM);
        }
    }

    /** {@inheritDoc} */
    protected PIMItem convertItemAfterDecode(int DatabaseType, PIMItem a_PIMItem)
            throws SyncException {

        return a_PIMItem;
    }

    protected String getExtendedFieldValue(PIMItem a_PimItem, int a_FieldId) {
        return null;
    }

    /** {@inheritDoc} */
    public int getAttributes(PIMItem a_PimItem, int a_FieldId, int a_ValueIndex) {
        int attributes = super.getAttributes(a_PimItem, a_FieldId, a_ValueIndex);

        if (a_FieldId == Contact.TEL) {
            // For field 115, bit 0x80 (128) is cleared from the result when the encoder supports
            // attribute 128.
            if (((attributes & Contact.ATTR_PREFERRED) > 0)
                    && _pimObjectEncoder.isSupported(a_FieldId, Contact.ATTR_PREFERRED)) {
                // The encoder supports the attribute, so it is removed from the returned flags
                attributes &= (~Contact.ATTR_PREFERRED);
            }
        }

        return attributes;
    }

    protected long getHashCode(PIMItem a_PimItem, boolean a_MayNeedReload) {
        int hashCode = a_PimItem.hashCode();

        if (_ListIAdditionalPIM != null) {
            // Folds in the additional PIM hash, so a change there alone also changes the result.
            // The int value is widened to long, and its sign is kept.
            hashCode = BUtils.combineHash(hashCode, _ListIAdditionalPIM.hashCode());
        }

        return hashCode;
    }

    /** {@inheritDoc} */
    public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_nError) {
        if (AppConfig.DEBUG) AndroidDBLogger.debug("BContactConnector.itemStatus");
        // Only state 1 with a server id updates the UID. Only state 3 with status 200 deletes
        // extra info. Every other combination does nothing.
        if (a_SyncId._state == 1 && a_ServerId != null) {
            if (mUseServerId) {
                // The mapping is updated before the contact UID, and only when mUseServerId is
                // set.
                BMappingFactory.update(_parameters.mContext, _DbId, a_SyncId._id, a_ServerId);
            }
            ((ContactList) _pimList).updateContactUID(a_SyncId._id, a_ServerId);
        } else if (a_SyncId._state == 3 && a_nError == PARSERENUM.RetCode.STATUS_OK) {
            // remove the contact extra info
            ((ContactList) _pimList).deleteContactExtraInfo(a_SyncId._id);
        }

    }
}
