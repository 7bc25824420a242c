package com.dalvato.service.tracker;

import java.util.Map;

/**
 * A tracker of page views and events, created by TrackerFactory from the trackers parameters.
 */
public interface ITracker {
	boolean dispatch();

	void event(String a_Category, String a_Action, String a_Label, int a_Value);

	void pageView(String a_Url);

	void start(Object a_Context);

	void stop();

	/**
	 * @return false if the parameters don't fit the tracker
	 */
	boolean setParam(Map a_Settings);
}
