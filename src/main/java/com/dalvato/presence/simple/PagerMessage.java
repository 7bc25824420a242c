package com.dalvato.presence.simple;

import com.dalvato.presence.IMPMessage;

/**
 * A pager-mode instant message.
 *
 */
public class PagerMessage implements IMPMessage {

	/**
	 * All fields are set only by the constructor, and there are no setters, unlike CpimMessage.
	 */
	private String from;
	private String body;
	private String id;

	/**
	 * Create an IM message.
	 *
	 * @param id of the message
	 * @param from the sender's sip uri
	 * @param body The message
	 */
	public PagerMessage(String id, String from, String body) {
        this.id = id;
        this.from = from;
		this.body = body;
	}

	/**
	 * Gets the message text body.
	 *
	 * @return The body text.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Gets the sender's contact ID.
	 *
	 * @return The contact ID.
	 */
	public String getFrom() {
		return from;
	}

	/**
	  * @return the message id
	  */
	public String getId() {
	    return id;
	}

	/**
	 * Gets the date the message was sent
	 *
	 * @return always 0, the date is not known.
	 */
	public long getSentDateMillis() {
	    return 0;
	}

	/**
	  * @return the content type of this message
	  */
	public Type getType() {
	    return Type.chat; // it can only be a pager message
	}

	/**
	  * @return the value to of this message
	  */
	public String getTo() {
	    return null; // not set, is to be used as a simple receiver
	}
}
