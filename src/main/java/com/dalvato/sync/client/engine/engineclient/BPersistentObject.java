package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An object the engine keeps between runs: stored in one private file of the Context named by
 * its prefix and object id. When nothing is stored, setDefaultValues() gives its values.
 */
public abstract class BPersistentObject {
	private static final String TAG = "BPersistentObject - ";

	protected boolean _hasChanged;
	private Object mParameter;
	private String mPrefix = "";
	private boolean mLoadedSuccesfully;

	/**
	 * @param a_Parameter the android Context
	 */
	public BPersistentObject(Object a_Parameter) {
		mParameter = a_Parameter;
	}

	public Object getParameter() {
		return mParameter;
	}

	public void setObjectIdCustomPrefix(String a_Prefix) {
		mPrefix = (a_Prefix == null) ? "" : a_Prefix;
	}

	public void setHasChanged(boolean a_HasChanged) {
		_hasChanged = a_HasChanged;
	}

	public void setLoadedSuccesfully(boolean a_Loaded) {
		mLoadedSuccesfully = a_Loaded;
	}

	public boolean isLoadedSuccesfully() {
		return mLoadedSuccesfully;
	}

	private String getFileName() {
		// file names can't hold path separators
		return ("po_" + mPrefix + "_" + getObjectId()).replace('/', '_');
	}

	public void load() {
		Context context = (Context) mParameter;
		DataInputStream in = null;
		try {
			in = new DataInputStream(context.openFileInput(getFileName()));
			mLoadedSuccesfully = true;
			readInfosFromInputStream(in);
		} catch (FileNotFoundException e) {
			setDefaultValues();
		} catch (IOException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "load " + getObjectId(), e);
			setDefaultValues();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to read
				}
			}
		}
		_hasChanged = false;
	}

	public void save() {
		Context context = (Context) mParameter;
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(context.openFileOutput(getFileName(), Context.MODE_PRIVATE));
			writeInfosToOutputStream(out);
			_hasChanged = false;
		} catch (IOException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "save " + getObjectId(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					if (AppConfig.DEBUG) BSyncDBLogger.error(e);
				}
			}
		}
	}

	/** Deletes what is stored and takes the default values again. */
	public void clean() {
		((Context) mParameter).deleteFile(getFileName());
		setDefaultValues();
		_hasChanged = false;
	}

	public abstract String getObjectId();

	public abstract void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException;

	public abstract void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException;

	public abstract void setDefaultValues();
}
