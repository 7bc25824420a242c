/*
 * Shows a dialog listing TMethodsField entries, with each row displaying the entry's Value text
 * and its IconId icon. Tapping a row records its position and dismisses the dialog. Callers read
 * the choice with getSelectedPhoneNumber, which returns null if the dialog closed without a tap.
 * setPhoneNumbers replaces the entries and clears the choice; it uses the adapter created in
 * onCreate, so it works only once the dialog has been created.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook2.R;
import com.dalvato.tools.TMethodsField;

public class MethodsListDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private Context _context;
	
	private CharSequence _title;
	
	/**
	 * -1 means nothing has been chosen.
	 */
	private int _selectedPos;
	
	private TMethodsField[] _phoneNumbers;
	
	private PhoneNumberAdapter _adapter;
	
	public MethodsListDialog(Context a_Context, CharSequence a_Title, TMethodsField[] a_PhoneNumbers)
	{
		super(a_Context);
		
		_context = a_Context;
		_title = a_Title;
		_phoneNumbers = a_PhoneNumbers;
		_selectedPos = -1;
	}
			
	@Override
	protected void onCreate(Bundle a_SavedInstanceState)
	{
		super.onCreate(a_SavedInstanceState);
		
		setContentView(R.layout.methods_list_dlg);
		
		// The title view is only looked up when a title was given. The layout must contain views
		// with the ids android.R.id.title and android.R.id.list.
		if(_title != null)
		{
			TextView title = (TextView)findViewById(android.R.id.title);
			title.setText(_title);
			title.setTextSize(22);
			title.setTextColor(Color.WHITE);
		}
		
		_adapter = new PhoneNumberAdapter(_context, _phoneNumbers);
		ListView list = (ListView)findViewById(android.R.id.list);
		list.setAdapter(_adapter);
		
		list.setOnItemClickListener(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Adapter rows map one-to-one onto the array, so the position indexes _phoneNumbers
		// directly.
		_selectedPos = position;
		dismiss();
	}
	
	public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers)
	{
		_phoneNumbers = a_PhoneNumbers;
		_selectedPos = -1;
		_adapter.setPhoneNumbers(_phoneNumbers);
	}
	
	public TMethodsField getSelectedPhoneNumber()
	{
		// For example, a tap on row 1 returns _phoneNumbers[1]. After setPhoneNumbers, or before
		// any tap, the result is null.
		return _selectedPos >= 0 && _phoneNumbers != null ? _phoneNumbers[_selectedPos] : null;
	}
		
	public static class PhoneNumberAdapter extends BaseAdapter
	{
		private TMethodsField[] _phoneNumbers;
		private LayoutInflater _inflater;
		
		public PhoneNumberAdapter(Context context, TMethodsField[] a_PhoneNumbers)
		{
			_phoneNumbers = a_PhoneNumbers;
			_inflater = LayoutInflater.from(context);
		}
		
		public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers)
		{
			_phoneNumbers = a_PhoneNumbers;
			notifyDataSetChanged();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getCount()
		{
			// A null array yields zero rows, so getView is never asked to index it.
			return _phoneNumbers == null ? 0 : _phoneNumbers.length;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, not the TMethodsField entry.
			return position;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{			
			ViewHolder holder;
			
			// Only newly inflated rows look up their views. Recycled rows reuse the ViewHolder
			// stored in their tag.
			if (convertView == null)
			{
				convertView = _inflater.inflate(R.layout.methods_list_item,null);
															
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.text.setText(_phoneNumbers[position].Value);
			holder.icon.setImageResource(_phoneNumbers[position].IconId);
			
			return(convertView);
		}

		static class ViewHolder
		{
			TextView text;
			ImageView icon;
		}
	}
}
