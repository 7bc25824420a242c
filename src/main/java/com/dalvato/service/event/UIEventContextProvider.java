package com.dalvato.service.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the event contexts registered by a screen and finds the one of a service.
 */
public class UIEventContextProvider
{
	private final List<IEventContext> mEventContexts = new ArrayList<IEventContext>();

	public void register(IEventContext a_EventContext)
	{
		mEventContexts.add(a_EventContext);
	}

	/**
	 * @param a_ServiceId value of the _service column
	 * @return the context registered for this service, or null
	 */
	public IEventContext getEventContext(int a_ServiceId)
	{
		for (IEventContext oEventContext : mEventContexts)
		{
			if (oEventContext.getServiceId() == a_ServiceId)
			{
				return oEventContext;
			}
		}
		return null;
	}
}
