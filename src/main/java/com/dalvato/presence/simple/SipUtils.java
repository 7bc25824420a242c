package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;

import javax2.sip.InvalidArgumentException;
import javax2.sip.address.Address;
import javax2.sip.address.URI;
import javax2.sip.header.FromHeader;
import javax2.sip.header.ToHeader;
import javax2.sip.message.Message;

public class SipUtils {

	/**
	 * get partyTo in a sip message
	 * @param msg  sip message
	 * @return URI of the partyTo
	 */
	public static URI getTo(Message msg) {
		Address toAddress = ((ToHeader) msg.getHeader(ToHeader.NAME)).getAddress();
        return toAddress.getURI();
	}

	/**
	 * get partyFrom in a sip message
	 * @param msg   incoming message
	 * @return URI of the partyFrom
	 */
	public static URI getFrom(Message msg) {
		
		Address adr= ((FromHeader) msg.getHeader(FromHeader.NAME)).getAddress();
		return adr.getURI();
	}
	/**
	 * Disassemble a uri into its components
	 * @param uriAsString the uri to disassemble
	 * @param defaultDomain the host used when the uri has no host part
	 * @return a string array where 0 is the username and 1 the host part of the uri.
	 */
	public static String[] disassembleUri(String uriAsString, String defaultDomain) throws InvalidArgumentException {
	    String destUsername = uriAsString;
		String destHost = defaultDomain;
		
		// An "@" as the first or last character is rejected. A string without "@" passes this
		// check, because indexOf returns -1.
		if (uriAsString.indexOf("@") == 0 || uriAsString.indexOf("@") == uriAsString.length()-1 )
			throw new InvalidArgumentException("The address provided is invalid!");
		
		// For example, "sip:user@host" and "user@host" both give {"user", "host"}, "tel:+123"
		// gives {"+123", defaultDomain}, and any other string comes back whole with defaultDomain.
		if(uriAsString.indexOf("@") > 0) {
			int posOfPrefixSip = uriAsString.indexOf("sip:");
			if (posOfPrefixSip == -1)
				destUsername = uriAsString.substring(0, uriAsString.indexOf("@"));
			else
				destUsername = uriAsString.substring(posOfPrefixSip+4, uriAsString.indexOf("@"));
			destHost = uriAsString.substring(uriAsString.indexOf("@")+1);
		} else if (uriAsString.startsWith("tel:")) {
		    destUsername = uriAsString.substring("tel:".length());
		}
		
		return new String[] {
			destUsername,
			destHost
		};
	}

    /**
     * From an uri return the id. uri -> null if uri is not correct
     * @param uriAsString The uri
     * @return the id included in the uri
     */
    public static String idFromUri(String uriAsString) {
        // Same parsing as disassembleUri, but failures are logged instead of thrown. The result is
        // null for an "@" at either end and for strings with neither "@" nor a "tel:" prefix.
        String destUsername = null;
        
        if (uriAsString.indexOf("@") == 0 || uriAsString.indexOf("@") == uriAsString.length()-1 )
             AbstractIMPManager.loge("SipUtils","Cannot convert uri"+uriAsString);
        else if(uriAsString.indexOf("@") > 0) {
            int posOfPrefixSip = uriAsString.indexOf("sip:");
            if (posOfPrefixSip == -1)
                destUsername = uriAsString.substring(0, uriAsString.indexOf("@"));
            else
                destUsername = uriAsString.substring(posOfPrefixSip+4, uriAsString.indexOf("@"));
        } else if (uriAsString.startsWith("tel:")) {
            destUsername = uriAsString.substring("tel:".length());
        }
        return destUsername;
    }
	
	
}
