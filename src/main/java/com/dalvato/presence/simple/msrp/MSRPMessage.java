package com.dalvato.presence.simple.msrp;

import com.dalvato.presence.IMPMessage;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A chat message carried by an MSRP session: text, sender, recipient, date and a unique id (the
 * MSRP Message-ID, also returned to the sender of the message).
 */
public class MSRPMessage implements IMPMessage {

	private static final AtomicLong sCounter = new AtomicLong();

	private final String mBody;
	private final String mFrom;
	private final String mTo;
	private final Date mWhen;
	private final String mId;

	public MSRPMessage(String a_Body, String a_From, String a_To, Date a_When) {
		mBody = a_Body;
		mFrom = a_From;
		mTo = a_To;
		mWhen = a_When;
		mId = "msg" + a_When.getTime() + "-" + sCounter.incrementAndGet();
	}

	public String getBody() {
		return mBody;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getId() {
		return mId;
	}

	public long getSentDateMillis() {
		return mWhen.getTime();
	}

	public String getTo() {
		return mTo;
	}

	public Type getType() {
		return Type.chat;
	}
}
