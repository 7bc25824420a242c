package com.dalvato.service.event;

import com.dalvato.widget.BActivityLauncher;

/**
 * Actions a service offers on its own events (the _service column) in the activity list.
 */
public interface IEventContext
{
	/**
	 * @return the value of the _service column this context handles
	 */
	int getServiceId();

	/**
	 * Runs one action on an event.
	 * @param a_Launcher launcher for the screens the action opens
	 * @param a_ActionType 0 accept, 1 reject, 2 ignore
	 * @param a_EventId _id of the event row
	 */
	void action(BActivityLauncher a_Launcher, int a_ActionType, long a_EventId);
}
