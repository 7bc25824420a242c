/*
 * Wraps a Smack Message as an IMPMessage and fixes its send time when built: the stamp of a
 * jabber:x:delay extension if present, otherwise construction time. Delayed messages also get
 * "(Offline) " prepended to the wrapped message's own body.
 */
package com.dalvato.presence.xmpp;

import com.dalvato.presence.IMPMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

public class XMPPMessage implements IMPMessage {
	private Date sentDate;
	private String room;
	private Message msg;

	public XMPPMessage(Message msg) {
		this.msg = msg;
		// The prefix is written into the wrapped Message itself, so wrapping the same delayed
		// message twice prefixes it twice.
		DelayInformation inf = (DelayInformation) msg.getExtension("x",
				"jabber:x:delay");
		String body = msg.getBody();

		if (inf != null) {
			sentDate = inf.getStamp();
			body = "(Offline) " + body;
			msg.setBody(body);
		} else {
			sentDate = new Date();
		}

	}

	public XMPPMessage(Message msg, String room) {
		this(msg);
		this.room = room;
	}

	public String getFrom() {
		return msg.getFrom();
	}

	public String getBody() {
		return msg.getBody();
	}

	@Override
	public Type getType() {
		// Maps by constant name, so each Smack message type met must exist under the same name in
		// IMPMessage.Type or valueOf throws.
		return IMPMessage.Type.valueOf(msg.getType().name());
	}

	public Date getSentDate() {
		return sentDate;
	}
	public long getSentDateMillis(){
		return sentDate.getTime();
	}

	public String getRoom() {
		return room;
	}

	/**
	 * A message of today shows its time only, an older one its date (day.month.year) too. Fields
	 * are not zero-padded, e.g. 9:05:07 prints as [9:5:7].
	 */
	public String getSentDateAsString() {
		String res;
		Date now = new Date();
		if (sentDate.getDate() == now.getDate() && sentDate.getMonth() == now.getMonth()
				&& sentDate.getYear() == now.getYear()) {
			res = "[" + sentDate.getHours() + ":" + sentDate.getMinutes() + ":" + sentDate.getSeconds() + "]";
		} else {
			// Date counts months from 0 and years from 1900, hence the +1 and +1900.
			res = "[" + sentDate.getDate() + "." + (sentDate.getMonth() + 1) + "." + (sentDate.getYear() + 1900) + " "
					+ sentDate.getHours() + ":" + sentDate.getMinutes() + ":" + sentDate.getSeconds() + "]";
		}
		return res;
	}

	@Override
	public String getId() {
		// Neither id nor recipient is kept, so both getters return null.
		return null;
	}

	@Override
	public String getTo() {
		return null;
	}

}
