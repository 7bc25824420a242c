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
    	
    	// Check SDK 
    	if (  Integer.parseInt(Build.VERSION.SDK) >= 5) {
    		// On this branch a_Param must be a Context, because it is cast to build the device;
    		// any other type throws ClassCastException.
    		return new BContactList(
    				a_DbId,
    				a_Param,
    				a_strXMLParam,
            AndroidDeviceFactory.createDevice((Context)a_Param)
        );
    		
    	} else {   
    		return new com.dalvato.sync.client.pim16.BContactList(
    				a_DbId, 
    				a_Param, 
    				a_strXMLParam
    		);
    	}
    }
   
    public static final String getDatabaseName() {  

    	return "./Address";

    }    
}
