/*
 * Holds one parsed watcherinfo document. WIParser writes the package-private version and state
 * fields directly and appends each parsed watcher list through addWatcherList.
 */
package com.dalvato.presence.simple.watcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WIDocument implements IWatcherInfo {
	String version, state;
	List<IWIWatcherList> watcherLists;

	/**
	 * Just a debugging method : can produce a lot of logs
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(300);
		buf.append("\nWIDocument:[version=").append(version).append(", state=").append(state);
		if(watcherLists!=null) {
			buf.append("{");
			Iterator<IWIWatcherList> iterator = watcherLists.iterator();
			while(iterator.hasNext()) {
				IWIWatcherList wli = iterator.next();
				buf.append("wli:["+(wli!=null?wli.toString():"null") + "]\n");
			}
			buf.append("}");
		}
		return buf.toString();
	}

	/**
	 * The list is created on first add, so getWatcherLists returns null, not an empty list, for a
	 * document with no watcher-list element.
	 */
	public void addWatcherList(WIWatcherList wli) {
		if (watcherLists==null) {
			watcherLists = new ArrayList<IWIWatcherList>();
		}
		watcherLists.add(wli);
	}
	@Override
	public List<IWIWatcherList> getWatcherLists() {
		return watcherLists;
	}
	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getState() {
		return state;
	}
}
