package com.dalvato.sync.client.pim;

import android.content.Context;
import android.os.Build;

import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim20.BContactList;

import java.io.IOException;
import java.util.Map;

/*****
 * 
 * Return the appropriate contact list according to the OS
 *
 */
public class ContactFactory {
	
  private static final boolean SYNC_OPTIM = false;
    
    /**
     * Picks the contact list by API level: level 5 and above uses the pim20 list, older devices
     * use the pim16 list.
     */
    public static final PIMList getContactList(
    		int a_DbId,
    		Object a_Param,
        Map<String, String> a_strXMLParam,
        IListAdditionalPIMFactory a_IListAdditionalFactory
    	) throws IOException {
    	
    	// Only the SDK 5+ list is built: the pim16 copy for older SDKs stays out of the build.
    	return new BContactList(
    			a_DbId,
    			a_Param,
    			a_strXMLParam,
    			AndroidDeviceFactory.createDevice((Context)a_Param)
    	);
    }
   
    public static final String getDatabaseName() {  

    	return "./Address";

    }    
}
