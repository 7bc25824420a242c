package com.dalvato.phonebook.contact.ui;

import android.net.Uri;

/**
 * Holds the base entry of the contact detail lists (one contact point: its label and value).
 */
public class ContactEntryAdapter
{
    /**
     * One line of a contact detail list.
     */
    public static class Entry
    {
        public String label;
        public String data;
        public Uri uri;
        public long id = 0;
        public int kind;
        public int maxLines = 1;
    }
}
