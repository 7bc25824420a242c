/*
 * Holds RLS entries keyed by their URI and keeps them in step with the ContactInfo content
 * provider. sync compares this stored set with a set received from the server and sorts each URI
 * into replaced, new, unchanged or deleted, carrying stored row ids over to the received entries.
 * The static methods do the provider work: readFromRepository builds the stored set for one list,
 * the add, update, change-list and remove methods write single rows by row id or by URI, and the
 * search methods look a row up by contact user id.
 */
package com.dalvato.service.rcs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.im.provider.ContactInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TRlsEntries implements Collection<TRlsEntry>
{

  private static final String TAG = TRlsEntries.class.getSimpleName() + " - ";

  /**
   * Outcome of sync. As an inner class it can only be created through a TRlsEntries instance,
   * which sync does; the entries it holds are the same objects passed in as the received set.
   */
  public class TSyncResult
  {
    public TRlsEntries ReplacedEntries = new TRlsEntries(); // entries to update (DB operations)
    public TRlsEntries NewEntries      = new TRlsEntries(); // entries to create (DB operations)
    public TRlsEntries EqualsEntries   = new TRlsEntries(); // no operation required

    public List<String> DeletedEntries = new ArrayList<String>(); // contains the Uri of the entries to delete (DB operations)
  }

  /**
   * Keyed by entry URI, so there is at most one entry per URI; iterator, toArray and size all work
   * on the map values.
   */
  private HashMap<String, TRlsEntry> mEntries;

  public TRlsEntries()
  {
    mEntries = new HashMap<String, TRlsEntry>();
  }

  public TRlsEntries(int a_Size)
  {
    mEntries = new HashMap<String, TRlsEntry>(a_Size);
  }

  /*
   * ----------------------------------------------------------------------------
   * Implementation of Collection <TRlsEntry>
   * ----------------------------------------------------------------------------
   */
  @Override
  public boolean add(TRlsEntry a_Entry)
  {
    // Entries without a URI cannot be keyed and are refused with false; an entry whose URI is
    // already present replaces the previous one and still returns true.
    if (a_Entry.Uri == null)
      return false;
    else
    {
      mEntries.put(a_Entry.Uri, a_Entry);
      return true;
    }
  }

  @Override
  public boolean addAll(Collection<? extends TRlsEntry> a_Entry)
  {
    return false;
  }

  @Override
  public void clear()
  {
    mEntries.clear();
  }

  @Override
  public boolean contains(Object a_Entry)
  {
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> a_Entries)
  {
    return false;
  }

  @Override
  public boolean isEmpty()
  {
    return mEntries.isEmpty();
  }

  @Override
  public Iterator<TRlsEntry> iterator()
  {
    return mEntries.values().iterator();
  }

  @Override
  public boolean remove(Object a_Entry)
  {
    return false;
  }

  @Override
  public boolean removeAll(Collection<?> a_Entries)
  {
    return false;
  }

  @Override
  public boolean retainAll(Collection<?> a_Entries)
  {
    return false;
  }

  @Override
  public int size()
  {
    return mEntries.size();
  }

  @Override
  public Object[] toArray()
  {
    return mEntries.values().toArray();
  }

  @Override
  public <T> T[] toArray(T[] a_Array)
  {
    return mEntries.values().toArray(a_Array);
  }

  /*
   * ----------------------------------------------------------------------------
   * Other
   * ----------------------------------------------------------------------------
   */
  public TRlsEntry getEntry(String a_Uri)
  {
    return mEntries.get(a_Uri);
  }

  /**
   * Every stored URI ends up in exactly one of ReplacedEntries, EqualsEntries or DeletedEntries,
   * and every received URI that is not stored lands in NewEntries; the membership of neither set
   * is changed.
   */
  public TSyncResult sync(TRlsEntries a_NewEntries)
  {
    // fetch the current entries and compare with the new ones received from the server
    TSyncResult syncResult = new TSyncResult();

    // compare with new entries (check if there is an update to manage)
    Iterator<Map.Entry<String, TRlsEntry>> iterator = mEntries.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<String, TRlsEntry> mapEntry = iterator.next();
      // Matching is by URI only. For example, stored {a, b} and received {b, c} put a in
      // DeletedEntries, b in ReplacedEntries or EqualsEntries, and c in NewEntries.
      TRlsEntry newEntry = a_NewEntries.getEntry(mapEntry.getKey());
      if (newEntry != null)
      {
        // check entry content
        TRlsEntry entry = mapEntry.getValue();
        // isEqual compares URI and display name only, so a change in LastModified alone still
        // counts as equal. Both branches copy the stored row id onto the received entry, changing
        // the caller's object, so that later update calls can address the row by id.
        if (!entry.isEqual(newEntry))
        {
          newEntry.StorageId = entry.StorageId;
          syncResult.ReplacedEntries.add(newEntry);
        }
        else
        {
          newEntry.StorageId = entry.StorageId;
          syncResult.EqualsEntries.add(newEntry);
        }
      }
      else
      {
        // The stored entry's row id is not kept here, so deleting it later needs the list id and
        // URI rather than the row id.
        syncResult.DeletedEntries.add(mapEntry.getKey());
      }
    }

    // check if there is new entries to add
    iterator = a_NewEntries.mEntries.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<String, TRlsEntry> mapEntry = iterator.next();
      // Received entries with no stored counterpart keep whatever StorageId they came with.
      if (!mEntries.containsKey(mapEntry.getKey()))
        syncResult.NewEntries.add(mapEntry.getValue());
    }

    return syncResult;
  }

  /*
   * ----------------------------------------------------------------------------
   * static methods dedicated to manage entries
   * ----------------------------------------------------------------------------
   */
  public static TRlsEntries readFromRepository(Context a_Context, long a_ListId)
  {
    // Stays null when the provider returns no cursor or no rows, so callers get null rather than
    // an empty collection.
    TRlsEntries allEntries = null;
    TRlsEntry entry;

    Cursor cur = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
                                                      new String[] {
                                                          "_id",
                                                          "_uri",
                                                          "_displayname",
                                                          "_modified",
                                                          "_userid",
                                                      },
                                                      "_listid=?",
                                                      new String[] {
                                                          String.valueOf(a_ListId)
                                                      },
                                                      null);
    if (cur != null)
    {
      if (cur.moveToFirst())
      {
        int i = 0;
        allEntries = new TRlsEntries();
        do
        {
          // Arguments follow the projection order: _uri, _displayname and _modified, then _id as
          // the row id and _userid as the contact lookup key; i is never changed from 0, so the
          // offsets are the plain column indexes.
          entry = new TRlsEntry(cur.getString(i + 1),
                                cur.getString(i + 2),
                                cur.getLong(i + 3),
                                cur.getLong(i + 0),
                                cur.getString(i + 4));
          allEntries.add(entry);
        }
        while (cur.moveToNext());
      }
      // Closed whether or not any row was read.
      cur.close();
    }
    return allEntries;
  }

  public static void removeFromRepository(Context a_Context, long a_StorageId)
  {
    // Deletes one row addressed by its provider id appended to the content URI.
    a_Context.getContentResolver().delete(
                                          ContentUris.withAppendedId(ContactInfo.CONTENT_URI, a_StorageId),
                                          null,
                                          null);
  }

  public static void removeFromRepository(Context a_Context, long a_ListId, String a_Uri)
  {
    // Deletes by list id and URI together, so a row with the same URI in another list is kept.
    a_Context.getContentResolver().delete(
                                          ContactInfo.CONTENT_URI,
                                          "_listid=? AND _uri=?",
                                          new String[] {
                                              String.valueOf(a_ListId),
                                              a_Uri
                                          });
  }

  public static void changeListfromRepository(Context a_Context, int a_List, TRlsEntry a_Entry)
  {
    // prepare update entry to database
    ContentValues values = new ContentValues(2);
    // Only the list id is written, so the row is moved to the other list rather than copied.
    values.put("_listid", a_List);
    // A positive StorageId addresses the row directly; otherwise the selection matches on URI
    // alone, with no list filter, so every row carrying that URI is moved.
    if (a_Entry.StorageId > 0)
    {
      a_Context.getContentResolver().update(
                                            ContentUris.withAppendedId(ContactInfo.CONTENT_URI,
                                                                       a_Entry.StorageId),
                      values,
                      null,
                      null);
    }
    else
    {
      a_Context.getContentResolver().update(
                                            ContactInfo.CONTENT_URI,
                                            values,
                                            "_uri=?",
                                            new String[] {
                                                a_Entry.Uri
                                            });
    }

  }

  public static void updateFromRepository(Context a_Context, TRlsEntry a_Entry)
  {
    // prepare update entry to database
    ContentValues values = new ContentValues(2);
    // Writes only the display name and modification time; the URI and list stay as stored.
    values.put("_displayname", a_Entry.DisplayName);
    values.put("_modified", a_Entry.LastModified);

    // Same row choice as changeListfromRepository: by row id when known, else by URI across all
    // lists.
    if (a_Entry.StorageId > 0)
    {
      a_Context.getContentResolver().update(
                                            ContentUris.withAppendedId(ContactInfo.CONTENT_URI,
                                                                       a_Entry.StorageId),
                      values,
                      null,
                      null);
    }
    else
    {
      a_Context.getContentResolver().update(
                                            ContactInfo.CONTENT_URI,
                                            values,
                                            "_uri=?",
                                            new String[] {
                                                a_Entry.Uri
                                            });
    }

  }

  public static void addToRepository(Context a_Context, long a_ListId, TRlsEntry a_Entry)
  {
    if (AppConfig.DEBUG)
    {
      Log.d("PHONEBOOK", TAG + "addToRepository, entry = " + a_Entry.toString());
    }
    // prepare add entry to database
    ContentValues values = new ContentValues(6);
    values.put("_displayname", a_Entry.DisplayName);
    values.put("_modified", a_Entry.LastModified);
    // Presence and availability start at 1; these values are also written over an existing row
    // found through the contact handle below.
    values.put("_presence", 1);
    values.put("_availability", 1);
    values.put("_listid", a_ListId);
    values.put("_uri", a_Entry.Uri);

    // insert entry
    boolean doInsert = true;

    // With a contact handle, the values are first applied as an update to any row with the same
    // lookup key and contact id; only when nothing matched are those two ids added and a new row
    // inserted. Without a handle the row is always inserted and has no _userid or _placeid.
    if (a_Entry.ContactHandle != null)
    {
      // check if the contact already exists
      int count = a_Context.getContentResolver().update(
                                                        ContactInfo.CONTENT_URI,
                                                        values,
                                                        "_userid=? and _placeid=?",
                                                        new String[] { a_Entry.ContactHandle.LookupKey, String.valueOf(a_Entry.ContactHandle.ContactId) });

      if (count == 0)
      {
        values.put("_userid", a_Entry.ContactHandle.LookupKey);
        values.put("_placeid", a_Entry.ContactHandle.ContactId);
      }
      else
      {
        // An existing row was updated instead, so the entry's StorageId is left unchanged.
        doInsert = false;
        Log.e("PHONEBOOK", TAG + "addToRepository contact id/uid already exists: do not insert");
      }
    }
    if (doInsert)
    {
      // set storage ID for entry
      Uri uri = a_Context.getContentResolver().insert(ContactInfo.CONTENT_URI, values);
      // The provider returns the new row URI, whose last path segment is the row id, e.g. a URI
      // ending in /42 gives StorageId 42; a null URI leaves StorageId as it was.
      if (uri != null)
        a_Entry.StorageId = Long.parseLong(uri.getLastPathSegment());
    }
  }

  public static TRlsEntry searchEntryFromRepository(Context a_Context,
                                                    long a_ListId,
                                                    ContactHandle a_ContactHandle)
  {
    TRlsEntry newEntry = null;
    // Matches the list id and the handle's UID against _userid; only the first matching row is
    // used.
    Cursor cur = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
                                                      new String[] {
                                                          "_id",
                                                          "_uri",
                                                          "_displayname",
                                                          "_modified",
                                                          "_userid", },
                                                      "_listid=? AND _userid=?",
                                                      new String[] { String.valueOf(a_ListId),
                                                          a_ContactHandle.getUID() },
                                                      null);
    if (cur != null)
    {
      if (cur.moveToFirst())
      {
        // Same column mapping as readFromRepository; the handle passed in is attached to the
        // result, which stays null when no row matches.
        newEntry = new TRlsEntry(cur.getString(1),
                                 cur.getString(2),
                                 cur.getLong(3),
                                 cur.getLong(0),
                                 cur.getString(4));
        newEntry.ContactHandle = a_ContactHandle;
      }
      cur.close();
    }
    return newEntry;
  }

  public static String searchUriFromRepository(Context a_Context, ContactHandle a_ContactHandle)
  {
    String result = null;

    // Searches across all lists and returns the _uri of the first matching row, or null when no
    // row matches or no cursor is returned.
    Cursor cur = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
                                                      new String[] { "_uri" },
                                                      "_userid=?",
                                                      new String[] { a_ContactHandle.getUID() },
                                                      null);
    if (cur != null)
    {
      if (cur.moveToFirst())
      {
        result = cur.getString(0);
      }
      cur.close();
    }
    return result;
  }

}
