package com.dalvato.sync.client.engine.pim.api;

/**
 * A calendar database (JSR-75 shape).
 */
public interface EventList extends PIMList {
	public Event createEvent();

	public Event createEvent(long a_Id) throws PIMException;

	public Event importEvent(Event a_Event);

	public void removeEvent(Event a_Event) throws PIMException;

	public int[] getSupportedRepeatRuleFields(int a_Frequency);
}
