/*
 * One watcher-list element: resource and package come from its attributes, and watchers are
 * appended one by one as WIParser meets watcher elements.
 */
package com.dalvato.presence.simple.watcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WIWatcherList implements IWIWatcherList {
	protected String resource, wpackage;
	protected List<IWIWatcher> watchers;


	/**
	 * The list is created lazily, so getWatchers returns null when the element held no watcher.
	 */
	public void addWatcher(IWIWatcher wa) {
		if (watchers==null) {
			watchers = new ArrayList<IWIWatcher>();
		}
		watchers.add(wa);
	}

	@Override
	public String getResource() {
		return resource;
	}

	@Override
	public String getPackage() {
		return wpackage;
	}

	@Override
	public List<IWIWatcher> getWatchers() {
		return watchers;
	}
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(200);
		// Watcher strings are then appended back to back with no separator between them.
		buf.append("|WIWatcherList[Resource:"+resource+", Package:"+wpackage);
		if (watchers!=null) {
			Iterator<IWIWatcher> iterator = watchers.iterator();
			while(iterator.hasNext()) {
				IWIWatcher wa = iterator.next();
				buf.append(wa.toString());
			}
		}
		buf.append("]");
		return buf.toString();
	}

}
