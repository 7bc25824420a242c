/*
 * Declares what a contacts screen must offer: viewing, editing, adding and deleting contacts,
 * building its adapter, starting a query, composing, help and filling a dialog with groups.
 */
package com.dalvato.contactui;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;

import com.dalvato.contact.ContactHandle;

public interface IContactsActivity {
    void viewContact(Uri contactUri);
    
    void startSNContactQuery();
    
    void createAdapter();
    
    void editContact(Uri contactUri);
    
    void addContact();
    
    void deleteContact(ContactHandle handle);
    
    void deleteContacts();
   
    void setContentView(int layoutResId);
    
    View findViewById(int id);
    
    boolean requestWindowFeature(int featureId);
    
    void launchComposer();
    
    void setGroupEntries(AlertDialog.Builder dialogBuilder);
    
    void showHelp();
    
}
