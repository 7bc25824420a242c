/*
 * Read-only message with body, sender, recipient, id, sent time in epoch milliseconds and a Type.
 */
package com.dalvato.presence;

/**
 * Interface pour les messages
 *
 */
public interface IMPMessage {
	
	
	public abstract String getBody();
	
	public abstract String getFrom();
	
	public abstract String getId();

	public abstract long getSentDateMillis();
	
	public abstract String getTo();
	
	public abstract Type getType();
	
	/**
	 * Types of a message 
	 */
	static enum Type {
	        normal,
	        chat,
	        groupchat,
	        headline,
	        error,
	        pep;
	        
	        /**
	         * valueOf is case-sensitive and throws for null or unknown names; each such case falls
	         * back to normal, so "chat" gives chat but "Chat" gives normal.
	         */
	        public static Type fromString(String name) {
	        	Type type;
	        	try {
	        		type = Type.valueOf(name);
	        	}
	        	catch (Exception e) {
	        		type = normal;
	        	}
	        	return type;
	        }
	}


}
