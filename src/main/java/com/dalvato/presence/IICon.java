/*
 * PEP item for a contact icon: base64 image data, URI and hash.
 */
package com.dalvato.presence;

public interface IICon extends IPEPItem {
	public String getBase64Image();
	
	public String getUri();
	
	public String getHash();
}
