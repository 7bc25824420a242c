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
import com.dalvato.widget.MyActivity;
import com.dalvato.widget.MyMenu;

/**
 * Inherits Activity for management of contacts.
 *
 */
public abstract class ContactsMyActivity extends MyActivity implements IContactsActivity {
    /***************************************************
     * Fields area
     ***************************************************/

    /**
     * Implementation of contacts activity.
     */
    protected ContactsActivityBase mContactsActivityBase = new ContactsActivityBase(this);

    /***************************************************
     * Functional area
     ***************************************************/

    @Override
    public void init(final String a_Tag, final int a_Id, final Activity a_Context,
            final Intent a_Intent, final Bundle a_Icicle) {
        // update context
        mContactsActivityBase.setContext(a_Context);

        // The delegate gets the new context before the parent initialisation runs, so the context
        // is already set if that initialisation reaches any method that forwards to the delegate.
        super.init(a_Tag, a_Id, a_Context, a_Intent, a_Icicle);
    }

    @Override
    public void onCreate(final Bundle icicle) {
        // The platform requires super.onCreate first, so the delegate builds its state on an
        // already created activity.
        super.onCreate(icicle);

        mContactsActivityBase.onCreate(icicle);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu selection has no parent fallback, so an item the delegate does not handle
        // is not passed on here.
        return (mContactsActivityBase.onContextItemSelected(item));
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        mContactsActivityBase.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Startup steps run the parent first and the delegate second.
        mContactsActivityBase.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reverse the startup order, so the delegate releases its state while
        // the parent is still active.
        mContactsActivityBase.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mContactsActivityBase.onDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final MyMenu a_Menu) {
        // Options menu building, preparation and selection are answered by the delegate alone,
        // with no parent fallback.
        return (mContactsActivityBase.onCreateOptionsMenu(a_Menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu a_Menu) {
        return (mContactsActivityBase.onPrepareOptionsMenu(a_Menu));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem a_Item) {
        return (mContactsActivityBase.onOptionsItemSelected(a_Item));
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The delegate sees every key event first. Only events it does not consume reach the
        // default dispatch, so neither the views nor onKeyDown see keys it handles.
        return mContactsActivityBase.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(final int a_RequestCode, final int a_ResultCode,
            final Intent a_Data) {
        // The parent is not called, so every activity result is handled by the delegate alone.
        mContactsActivityBase.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
    }

    @Override
    public boolean onKeyDown(final int a_KeyCode, final KeyEvent a_Event) {
        // super.onKeyDown is never called and the return value is the delegate's alone. Default
        // key behaviour only happens if the delegate provides it.
        return (mContactsActivityBase.onKeyDown(a_KeyCode, a_Event));
    }

    @Override
    protected void onSaveInstanceState(final Bundle icicle) {
        // The delegate writes its values before the parent saves view state into the same bundle.
        mContactsActivityBase.onSaveInstanceState(icicle);

        super.onSaveInstanceState(icicle);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        // The delegate restores after the parent has restored view state, so the delegate's values
        // are applied last.
        mContactsActivityBase.onRestoreInstanceState(icicle);
    }

    @Override
    protected Dialog onCreateDialog(final int a_Id) {
        // Dialog ids are resolved only by the delegate, and its result goes straight to the
        // platform.
        return (mContactsActivityBase.onCreateDialog(a_Id));
    }

    @Override
    public void createAdapter() {
        // The IContactsActivity actions are implemented by the delegate. A subclass can override
        // any of them to change one action without touching the lifecycle forwarding.
        mContactsActivityBase.createAdapter();
    }

    @Override
    public void addContact() {
        mContactsActivityBase.addContact();
    }

    @Override
    public void editContact(final Uri a_ContactUri) {
        mContactsActivityBase.editContact(a_ContactUri);
    }

    @Override
    public void deleteContacts() {
        mContactsActivityBase.deleteContacts();
    }

    @Override
    public void setGroupEntries(final AlertDialog.Builder a_AlertBuilder) {
        mContactsActivityBase.setGroupEntries(a_AlertBuilder);
    }

    @Override
    public void startSNContactQuery() {
        mContactsActivityBase.startSNContactQuery();
    }

    /***************************************************
     * Accessor area
     ***************************************************/

    /**
     * Accessor to field.
     * @return Value.
     */
    public boolean isSyncTerminated() {
        // Every accessor and modifier below only forwards. All state lives in the delegate and
        // this class keeps no copy, so a value read here always reflects the delegate.
        return (mContactsActivityBase.isSyncTerminated());
    }

    /**
     * Modifier to field.
     * @param a_SyncTerminated New value.
     */
    public void setSyncTerminated(final boolean a_SyncTerminated) {
        mContactsActivityBase.setSyncTerminated(a_SyncTerminated);
    }

    /**
     * Returns the android wake lock.
     * @return android wake lock.
     */
    public PowerManager.WakeLock getWakeLock() {
        return (mContactsActivityBase.getWakeLock());
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public LinearLayout getContactsList() {
        return (mContactsActivityBase.getContactsList());
    }

    /**
     * Modifier to field.
     * @param a_ContactsList New value.
     */
    public void setContactsList(final LinearLayout a_ContactsList) {
        mContactsActivityBase.setContactsList(a_ContactsList);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public ContactListAdapter getAdapter() {
        return (mContactsActivityBase.getAdapter());
    }

    /**
     * Modifier to field.
     * @param a_Adapter New value.
     */
    public void setAdapter(final ContactListAdapter a_Adapter) {
        mContactsActivityBase.setAdapter(a_Adapter);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public ContactSnListAdapter getSNContactAdapter() {
        return (mContactsActivityBase.getSNContactAdapter());
    }

    /**
     * Modifier to field.
     * @param a_SNContactAdapter New value.
     */
    public void setSNContactAdapter(final ContactSnListAdapter a_SNContactAdapter) {
        mContactsActivityBase.setSNContactAdapter(a_SNContactAdapter);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public ListView getListView() {
        return (mContactsActivityBase.getListView());
    }

    /**
     * Modifier to field.
     * @param a_ListView New value.
     */
    public void setListView(final ListView a_ListView) {
        mContactsActivityBase.setListView(a_ListView);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public ContactAccess getContactAccess() {
        return (mContactsActivityBase.getContactAccess());
    }

    /**
     * Modifier to field.
     * @param a_ContactAccess New value.
     */
    public void setContactAccess(final ContactAccess a_ContactAccess) {
        mContactsActivityBase.setContactAccess(a_ContactAccess);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public Handler getHandler() {
        return (mContactsActivityBase.getHandler());
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public int getIndexSNGroupMin() {
        return (mContactsActivityBase.getIndexSNGroupMin());
    }

    /**
     * Modifier to field.
     * @param a_IndexSNGroupMin New value.
     */
    public void setIndexSNGroupMin(final int a_IndexSNGroupMin) {
        mContactsActivityBase.setIndexSNGroupMin(a_IndexSNGroupMin);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public int getIndexSNGroupMax() {
        return (mContactsActivityBase.getIndexSNGroupMax());
    }

    /**
     * Modifier to field.
     * @param a_IndexSNGroupMax New value.
     */
    public void setIndexSNGroupMax(final int a_IndexSNGroupMax) {
        mContactsActivityBase.setIndexSNGroupMax(a_IndexSNGroupMax);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public CharSequence[] getDisplayGroups() {
        return (mContactsActivityBase.getDisplayGroups());
    }

    /**
     * Modifier to field.
     * @param a_DisplayGroups New value.
     */
    public void setDisplayGroups(final CharSequence[] a_DisplayGroups) {
        mContactsActivityBase.setDisplayGroups(a_DisplayGroups);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public int getDisplayGroupCurrentSelection() {
        return (mContactsActivityBase.getDisplayGroupCurrentSelection());
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public SocialNetworkAccess getSocialNetworkAccess() {
        return (mContactsActivityBase.getSocialNetworkAccess());
    }

    /**
     * Modifier to field.
     * @param a_FilterGroups New value.
     */
    public void setFilterGroups(final String[] a_FilterGroups) {
        mContactsActivityBase.setFilterGroups(a_FilterGroups);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public long getFilterGroupId() {
        return (mContactsActivityBase.getFilterGroupId());
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public EditText getEditTextSearch() {
        return (mContactsActivityBase.getEditTextSearch());
    }

    /**
     * Modifier to field.
     * @param a_ModeAdapter New value.
     */
    public void setModeAdapter(final int a_ModeAdapter) {
        mContactsActivityBase.setModeAdapter(a_ModeAdapter);
    }

    /**
     * Accessor to field. Indicates if filter mode
     * is activated.
     * @return Value.
     */
    public boolean isSearchActivated() {
        return (mContactsActivityBase.isSearchActivated());
    }

    /**
     * Modifier to field.
     * @param a_SearchActivated New value.
     */
    public void setSearchActivated(final boolean a_SearchActivated) {
        mContactsActivityBase.setSearchActivated(a_SearchActivated);
    }

    /**
     * Modifier to field.
     * @param a_SearchVisible New value.
     */
    public void setSearchVisible(final boolean a_SearchVisible) {
        mContactsActivityBase.setSearchVisible(a_SearchVisible);
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public ContactHandle getDeleteContact() {
        return (mContactsActivityBase.getDeleteContact());
    }

    /**
     * Accessor to field.
     * @return Value.
     */
    public ContactListItemCache getSelectedContact() {
        return (mContactsActivityBase.getSelectedContact());
    }
}
