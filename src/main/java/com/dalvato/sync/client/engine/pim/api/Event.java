package com.dalvato.sync.client.engine.pim.api;

/**
 * A calendar event (JSR-75 field ids).
 */
public interface Event extends PIMItem {
	public static final int ALARM = 100;
	public static final int CLASS = 101;
	public static final int END = 102;
	public static final int LOCATION = 103;
	public static final int NOTE = 104;
	public static final int REVISION = 105;
	public static final int START = 106;
	public static final int SUMMARY = 107;
	public static final int UID = 108;

	public RepeatRule getRepeat();

	public void setRepeat(RepeatRule a_Value);
}
