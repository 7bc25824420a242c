/*
 * Adapter that shows a sync history list as a single row: it reports a count of one whatever names
 * it was given, and each getView call inflates a fresh copy of the constructor's layout.
 */
package com.dalvato.phonebook.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class SyncHistoryArrayAdapter extends ArrayAdapter<String> {
	
    /**
     * TAG for log
     */
    static private final String TAG = "SyncHistoryArrayAdapter - ";


    private LayoutInflater mInflater;
    private int mLayout;
    
	public SyncHistoryArrayAdapter(Context a_Context, int a_Resource, int a_TextViewResourceId, String[] a_Names) {
		super(a_Context, a_Resource, a_TextViewResourceId, a_Names);
		// The row layout is kept here because getView inflates it itself and ignores the recycled
		// convertView.
		mLayout = a_Resource;
		mInflater=(LayoutInflater)a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The names array is never read by getView, so the row shows only what the layout itself
		// holds.
		return  1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        	    // Inflate a new view.
        	    convertView = mInflater.inflate(mLayout, parent, false);

		return convertView;
	}

}
