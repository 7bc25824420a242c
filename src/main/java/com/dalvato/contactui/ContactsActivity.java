/*
 * Wraps the contact list screen as an abstract Activity that forwards almost every framework
 * callback and every IContactsActivity accessor to a single ContactsActivityBase. The base object
 * holds all state and behaviour, so this class only keeps the call order around super. Lifecycle,
 * menu, context menu, key, dialog, result and saved-state events arrive from the framework and are
 * passed straight to the base. Subclasses and other code reach the base's state through the
 * getters and setters here.
 */
package com.dalvato.contactui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.widget.MyMenu;

/**
 * ContactsActivity which manages the contacts, delegating to a ContactsActivityBase
 *
 */
public abstract class ContactsActivity extends Activity implements IContactsActivity {

    /**
     * Created when the activity object is built, before onCreate, so it exists for every forwarded
     * callback.
     */
    protected ContactsActivityBase mContactsActivityBase =
            new ContactsActivityBase(this);
    
    /**
     * Holds this same activity, stored as an Activity.
     */
    protected Activity mContext;

    /**
     * Constructor
     */
    public ContactsActivity() {
        // Sets the base's context to this activity right after the field initializer has passed it
        // in.
        mContactsActivityBase.setContext(this);
        mContext = this;
    }
    
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // super.onCreate runs first, so the window is ready when the base sets up its views.
        mContactsActivityBase.onCreate(icicle);
    }
    
	
	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
    public boolean onContextItemSelected(MenuItem a_Item) {
    	return mContactsActivityBase.onContextItemSelected(a_Item);
    }
	
    /**
	 * @see com.dalvato.contactui.ContactsActivityBase#onCreateContextMenu(ContextMenu,
	 * 		View, ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu a_Menu, View a_View, ContextMenu.ContextMenuInfo a_MenuInfo) {
		mContactsActivityBase.onCreateContextMenu(a_Menu, a_View, a_MenuInfo);
	 }
	
	/**
	 * @see com.dalvato.contactui.ContactsActivityBase#onResume()
	 * 
	 */
	@Override
    protected void onResume() {
       	// The framework resume runs before the base resumes its own work.
       	super.onResume();
       	mContactsActivityBase.onResume();
    }
	
	/**
	 * @see com.dalvato.contactui.ContactsActivityBase#onPause()
	 */
	@Override
	protected void onPause() {
		// The base pauses before the framework pause and is destroyed before the framework
		// destroy, the reverse of the order used in onCreate and onResume.
		mContactsActivityBase.onPause();
		super.onPause();
	}
	
	/**
	 * @see com.dalvato.contactui.ContactsActivityBase#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		mContactsActivityBase.onDestroy();
		super.onDestroy();
	}

    /**
     * Takes a MyMenu, not the framework Menu, so it does not override Activity.onCreateOptionsMenu
     * and is called only by code that has a MyMenu.
     */
    public boolean onCreateOptionsMenu(MyMenu a_Menu) {
    	return mContactsActivityBase.onCreateOptionsMenu(a_Menu);
    }

    @Override
	public boolean onPrepareOptionsMenu (Menu a_Menu) {
    	return mContactsActivityBase.onPrepareOptionsMenu(a_Menu);
    }

	public boolean onOptionsItemSelected(MenuItem a_Item) {
    	return mContactsActivityBase.onOptionsItemSelected(a_Item);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// If the base returns true the event counts as handled and the framework never sees it;
		// otherwise normal dispatch runs.
		return mContactsActivityBase.dispatchKeyEvent (event) ? true : super.dispatchKeyEvent (event);
	}
	


    // a_RequestCode indicates which function has been called up
    // a_ResultCode is either RESULT_OK if the subactivity returned
    // sucessfully, or RESULT_CANCELED if it has failed for any  reason
	@Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		// The base handles the result alone; super.onActivityResult is not called.
		mContactsActivityBase.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
	}

    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
    	// Same rule as dispatchKeyEvent: the base gets the key first and the framework handles it
    	// only when the base returns false.
    	return mContactsActivityBase.onKeyDown(a_KeyCode, a_Event) ? true : super.onKeyDown(a_KeyCode, a_Event);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
    	// The base writes its state into the bundle before the framework saves the view hierarchy
    	// state.
    	mContactsActivityBase.onSaveInstanceState(icicle);
    	super.onSaveInstanceState(icicle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
    	// The framework restores the view hierarchy first, then the base reads its own values from
    	// the bundle.
    	super.onRestoreInstanceState(icicle);
    	mContactsActivityBase.onRestoreInstanceState(icicle);
    }


	@Override
	protected Dialog onCreateDialog(int a_Id) {
		// Dialog ids are handled by the base; whatever it returns, including null, goes back to
		// the framework.
		return mContactsActivityBase.onCreateDialog(a_Id);
	}
	
	/**
	 * The members from here to the end only forward to the base, so reading or changing a value
	 * here reads or changes the base's state.
	 */
	public void createAdapter() {
		mContactsActivityBase.createAdapter();
	}

	public void addContact() {
		mContactsActivityBase.addContact();
	}

	public void editContact(Uri a_ContactUri) {
		mContactsActivityBase.editContact(a_ContactUri);
	}

	public void deleteContacts() {
		mContactsActivityBase.deleteContacts();
	}

	public void startSNContactQuery() {
		mContactsActivityBase.startSNContactQuery();
    }

	public void setGroupEntries(AlertDialog.Builder builder) {
		mContactsActivityBase.setGroupEntries(builder);
	}

	public void setFilterGroups(String[] a_GroupNames) {
		mContactsActivityBase.setFilterGroups(a_GroupNames);
	}

	public boolean isSyncTerminated() {
		return mContactsActivityBase.isSyncTerminated();
	}

	public void setSyncTerminated(boolean a_SyncTerminated) {
		mContactsActivityBase.setSyncTerminated(a_SyncTerminated);
	}

    public PowerManager.WakeLock getWakeLock() {
    	return mContactsActivityBase.getWakeLock();
    }

    public LinearLayout getContactsList() {
    	return mContactsActivityBase.getContactsList();
    }

    public void setContactsList(LinearLayout a_ContactsList) {
    	mContactsActivityBase.setContactsList(a_ContactsList);
    }

    public ContactListAdapter getAdapter() {
    	return mContactsActivityBase.getAdapter();
    }

    public void setAdapter(ContactListAdapter a_Adapter) {
    	mContactsActivityBase.setAdapter(a_Adapter);
    }

    public ContactSnListAdapter getSNContactAdapter() {
    	return mContactsActivityBase.getSNContactAdapter();
    }

    public void setSNContactAdapter(ContactSnListAdapter a_SNContactAdapter) {
    	mContactsActivityBase.setSNContactAdapter(a_SNContactAdapter);
    }

    public ListView getListView() {
    	return mContactsActivityBase.getListView();
    }

    public void setListView(ListView a_ListView) {
    	mContactsActivityBase.setListView(a_ListView);
    }

    public ContactAccess getContactAccess() {
    	return mContactsActivityBase.getContactAccess();
    }

    public void setContactAccess(ContactAccess a_ContactAccess) {
    	mContactsActivityBase.setContactAccess(a_ContactAccess);
    }

    public Handler getHandler() {
    	return mContactsActivityBase.getHandler();
    }

    /**
     * The minimum and maximum social network group indexes are stored in the base and read and
     * written through these pairs.
     */
    public int getIndexSNGroupMin() {
    	return mContactsActivityBase.getIndexSNGroupMin();
    }

	public void setIndexSNGroupMin(int a_IndexSNGroupMin) {
		mContactsActivityBase.setIndexSNGroupMin(a_IndexSNGroupMin);
	}

	public int getIndexSNGroupMax() {
		return mContactsActivityBase.getIndexSNGroupMax();
	}

	public void setIndexSNGroupMax(int a_IndexSNGroupMax) {
		mContactsActivityBase.setIndexSNGroupMax(a_IndexSNGroupMax);
	}

	public CharSequence[] getDisplayGroups() {
		return mContactsActivityBase.getDisplayGroups();
	}

	public void setDisplayGroups(CharSequence[] a_DisplayGroups) {
		mContactsActivityBase.setDisplayGroups(a_DisplayGroups);
	}

	public int getDisplayGroupCurrentSelection() {
		return mContactsActivityBase.getDisplayGroupCurrentSelection();
	}

	public SocialNetworkAccess getSocialNetworkAccess() {
		return mContactsActivityBase.getSocialNetworkAccess();
	}

	public long getFilterGroupId() {
		return mContactsActivityBase.getFilterGroupId();
    }

	public EditText getEditTextSearch() {
		return mContactsActivityBase.getEditTextSearch();
    }

	public void setModeAdapter(int a_ModeAdapter) {
		mContactsActivityBase.setModeAdapter(a_ModeAdapter);
    }

	public boolean isSearchActivated() {
		return mContactsActivityBase.isSearchActivated();
    }

	public void setSearchActivated(boolean a_SearchActivated) {
		mContactsActivityBase.setSearchActivated(a_SearchActivated);
    }

	public void setSearchVisible(boolean a_SearchVisible) {
		mContactsActivityBase.setSearchVisible(a_SearchVisible);
	}

	/**
	 * Both getters return the base's current contact objects, read at the moment of the call.
	 */
	public ContactHandle getDeleteContact() {
		return mContactsActivityBase.getDeleteContact();
    }

	public ContactListItemCache getSelectedContact() {
		return mContactsActivityBase.getSelectedContact();
    }
}
