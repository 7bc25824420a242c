/*
 * Keeps a bounded queue of tracked events in memory for tracker subclasses and can save it to a
 * private app file with Java serialization. start loads any saved queue into a fresh list, and
 * stop saves it. Subclasses push events with addEventWrapper and drain them with getOldest.
 * serialAt decides whether and when saving happens, while bufferMaxSize and replaceOldData set
 * capacity and overflow behaviour.
 */
package com.dalvato.service.tracker;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

public abstract class SerializableTrackerAdapter implements ITracker  {

	private static final String TAG = "SerializableTracker - ";

	private String fileName = null;

	/**
	 * FIFO queue of pending events; it is created in start, so adding, polling and clearing need
	 * start to have run first.
	 */
	private LinkedList<EventWrapper> lBuffer;
	protected Context mContext = null;
	/**
	 * When the buffer is full, true drops the oldest event to make room and false rejects the new
	 * one.
	 */
	protected boolean replaceOldData = true;

	public static final int SERIAL_NEVER = 0;
	public static final int SERIAL_AT_FAILED_DISPATCH = 1;
	public static final int SERIAL_AT_ALL_TRACK = 2;
	/**
	 * Holds one of the SERIAL_ constants; the default SERIAL_NEVER makes save do nothing and
	 * return false.
	 */
	protected int serialAt  = 0;

	protected int bufferMaxSize = 0;

	@Override
	public void start(Object aContext) {
		mContext = (Context)aContext;
		lBuffer = new LinkedList<EventWrapper>();
		load();
	}

	@Override
	public void stop() {
		save();
	}


	public synchronized boolean save() {
		boolean res = false;
		if (mContext != null && serialAt > 0) {
			try {	
				// Context.MODE_PRIVATE replaces any previous file, so the file holds the whole
				// current queue rather than appended batches.
				FileOutputStream fos = mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE);
				try {
				ObjectOutputStream out = new ObjectOutputStream(fos);
				// Writes an array snapshot, which is exactly what load casts back to
				// EventWrapper[].
				out.writeObject(lBuffer.toArray(new EventWrapper[0]));	
				out.close();
				} finally {
					fos.close();
				}
				res = true;
			}catch(FileNotFoundException e) {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG + "serialize", e);
				}
				res = false;
			}catch(IOException e) {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG + "serialize", e);
				}
				res = false;
			}
		}
		return res;
	}

	public boolean load() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "load");
		}
		boolean res = false;
		if (mContext != null) {
			try {	
				// A missing file, as on first run, ends in the FileNotFoundException branch and
				// returns false with the buffer still empty.
				FileInputStream fis = mContext.openFileInput(getFileName());
				try {
				ObjectInputStream in = new ObjectInputStream(fis);
				try {
					EventWrapper[] array = (EventWrapper[])in.readObject();
					if (array != null) {
						int s = array.length;
						for (int i = 0; i < s; i++) {
							// Restored events pass through addEventWrapper, so the size limit
							// applies to them; under SERIAL_AT_ALL_TRACK each one also rewrites
							// the file.
							addEventWrapper(array[i]);
						}
					}
				}catch (ClassNotFoundException e) {
					if (AppConfig.DEBUG) {
						Log.e("PHONEBOOK", TAG + "deserialize",e );
					}
					return false;
				}					
				in.close();
				} finally {
					fis.close();
				}
			}catch(FileNotFoundException e) {
				if (AppConfig.DEBUG) {
					Log.w("PHONEBOOK", TAG + e.getLocalizedMessage());
				}
				return false;
			}catch(IOException e) {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG + "deserialize", e);
				}
				return false;
			}					

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "loaded : " + lBuffer.size());
			}
			res = true;
		}
		return res;
	}

	public void clear() {
		lBuffer.clear();
		save();
	}

	/**
	 * 
	 * @param eWrapper
	 * @return true if the event was rejected because the buffer is full
	 */
	protected synchronized boolean addEventWrapper(EventWrapper eWrapper) {
		// Example: bufferMaxSize 3 and three queued events. With replaceOldData the oldest is
		// polled and the new one added, leaving three; otherwise the call returns true and the
		// queue is unchanged.
		if (lBuffer.size() == bufferMaxSize){
			if (replaceOldData) {
				lBuffer.poll();	
			} else {
				return true;
			}
		}		
		lBuffer.add(eWrapper);
		if (serialAt == SERIAL_AT_ALL_TRACK) {
			save();
		}
		return false;
	}

	protected synchronized EventWrapper getOldest() {
		return lBuffer.poll();
	}


	private String getFileName () {
		if (fileName == null) {
			// Uses the concrete subclass's canonical name, so each tracker subclass gets its own
			// file.
			fileName = this.getClass().getCanonicalName();
		}
		return fileName;
	}

	public static class EventWrapper implements Serializable {
		private static final long serialVersionUID = 6949121322452299534L;

		public String category, action, label;
		public int value;
		public boolean pageOnly;

		@Override
		public String toString() {
			return label;
		}			
	}
}
