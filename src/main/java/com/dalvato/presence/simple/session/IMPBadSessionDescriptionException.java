/*
 * Subclass of IMPException with no state of its own; each constructor forwards nothing, a message,
 * or a message and cause to the parent.
 */
package com.dalvato.presence.simple.session;

import com.dalvato.presence.IMPException;

public class IMPBadSessionDescriptionException extends IMPException {

	private static final long serialVersionUID = -3744944805797249508L;
	
	public IMPBadSessionDescriptionException(){
		super();
	}
	
	public IMPBadSessionDescriptionException(String str){
		super(str);
	}
	
	public IMPBadSessionDescriptionException(String str, Exception ex){
		super(str,ex);
	}
}
