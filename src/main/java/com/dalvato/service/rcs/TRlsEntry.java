/*
 * Holds one RLS list entry: its URI, display name, modification time, provider row id and contact
 * lookup key, with an optional attached contact handle. isEqual decides what TRlsEntries.sync
 * treats as changed, toXml renders the entry as an XML element, and readFromRepository loads an
 * entry from the ContactInfo provider by contact user id.
 */
package com.dalvato.service.rcs;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalvato.contact.ContactHandle;
import com.dalvato.service.im.provider.ContactInfo;

public class TRlsEntry
{
  public String       Uri;
  public String       DisplayName;
  public long         LastModified;
  /**
   * Provider row id; a value of 0 or less makes the repository update methods fall back to
   * matching by URI.
   */
  public long         StorageId;
  public String       ContactLookupKey;
  public ContactHandle ContactHandle;

  public TRlsEntry()
  {
  }

  public TRlsEntry(String a_Uri, String a_DisplayName)
  {
    this(a_Uri, a_DisplayName, 0, 0, null);
  }

  public TRlsEntry(String a_Uri,
                   String a_DisplayName,
                   long a_LastModified,
                   long a_StorageId,
                   String a_LookupKey)
  {
    super();
    Uri = a_Uri;
    DisplayName = a_DisplayName;
    LastModified = a_LastModified;
    StorageId = a_StorageId;
    ContactLookupKey = a_LookupKey;
  }

  public boolean isEqual(TRlsEntry a_Entry)
  {
    // Null-safe comparison of URI and display name only; LastModified, StorageId and the contact
    // fields are ignored.
    return TextUtils.equals(Uri, a_Entry.Uri) && TextUtils.equals(DisplayName, a_Entry.DisplayName);
  }

  @Override
  public String toString()
  {
    return ContactHandle != null ? "[Uri = " + Uri + ", DisplayName = " + DisplayName
        + "ContactHandle = " + ContactHandle.toString() + "]" : "[Uri = " + Uri
                                                                + ", DisplayName = " + DisplayName
                                                                + "]";
  }

  public String toXml()
  {
    StringBuilder buffer = new StringBuilder(300);
    buffer.append("<entry uri=\"");
    // String.valueOf writes a null field as the text null; htmlEncode escapes markup characters,
    // e.g. a & b becomes a &amp; b.
    buffer.append(TextUtils.htmlEncode(String.valueOf(Uri)));
    buffer.append("\"><display-name>");
    buffer.append(TextUtils.htmlEncode(String.valueOf(DisplayName)));
    buffer.append("</display-name></entry>");
    return buffer.toString();
  }

  /**
   * Display name for this entry.
   * 
   * @return the display name or the URI if none
   */
  public String getDisplayName()
  {
    return DisplayName != null ? DisplayName : Uri;
  }

  /**
   * The phone number for this entry.
   * 
   * @return the phone number or null if none.
   */
  public String getPhone()
  {
    String phoneNumber = RcsManager.extractMsisdn(Uri);
    return (phoneNumber != null ? phoneNumber : null);
  }

  public static TRlsEntry readFromRepository(Context a_Context, String a_ContactUid)
  {
    TRlsEntry newEntry = null;
    // Reads only the first row with the given _userid, from any list; the uid passed in is stored
    // as the lookup key rather than read back from the row. Returns null when nothing matches.
    Cursor cur = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
                                                      new String[] {
                                                          "_id",
                                                          "_uri",
                                                          "_displayname",
                                                          "_modified", },
                                                      "_userid=?",
                                                      new String[] { String.valueOf(a_ContactUid) },
                                                      null);
    if (cur != null)
    {
      if (cur.moveToFirst())
      {
        newEntry = new TRlsEntry(cur.getString(1),
                                 cur.getString(2),
                                 cur.getLong(3),
                                 cur.getLong(0),
                                 a_ContactUid);
      }
      cur.close();
    }
    return newEntry;
  }

}
