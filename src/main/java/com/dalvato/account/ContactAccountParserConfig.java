package com.dalvato.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an XML resource of &lt;account type= name= label= nameVisible= readOnly=/&gt; elements into
 * ContactAccount entries, in document order (R.xml.account: the known accounts,
 * R.xml.excluded_account: the accounts the editor and the import leave out).
 */
public class ContactAccountParserConfig
{
	private static final String TAG = "ContactAccountParserConfig - ";

	private static final String TAG_NAME = "account";

	protected List<ContactAccount> mAccounts = new ArrayList<ContactAccount>();

	public void loadAndParse(Context a_Context)
	{
		loadAndParse(a_Context, R.xml.account);
	}

	public void loadAndParse(Context a_Context, int a_RessourceFile)
	{
		final XmlResourceParser parser = a_Context.getResources().getXml(a_RessourceFile);
		try
		{
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
			{
				if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(TAG_NAME))
				{
					final ContactAccount account = new ContactAccount20(a_Context);
					account.type = parser.getAttributeValue(null, "type");
					account.name = parser.getAttributeValue(null, "name");
					account.displayLabel = parser.getAttributeValue(null, "label");
					account.mNameVisible = !"false".equals(parser.getAttributeValue(null, "nameVisible"));
					account.readOnly = "true".equals(parser.getAttributeValue(null, "readOnly"));
					mAccounts.add(account);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("PHONEBOOK", TAG + "loadAndParse", e);
		}
		finally
		{
			parser.close();
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadAndParse " + mAccounts.size() + " accounts");
	}

	public List<ContactAccount> getContactAccountComponents()
	{
		return mAccounts;
	}

	/**
	 * @return true when an entry has this name and type (an entry without name matches every
	 *         account of its type)
	 */
	public boolean contains(String a_Name, String a_Type)
	{
		for (ContactAccount account : mAccounts)
		{
			if (account.type != null && account.type.equals(a_Type) && (account.name == null || account.name.equals(a_Name)))
			{
				return true;
			}
		}
		return false;
	}
}
