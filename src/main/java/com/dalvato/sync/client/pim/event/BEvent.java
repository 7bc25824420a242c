/*
 * Wraps one Android calendar event row as a sync engine Event, holding its title, description,
 * location, start, end, all-day flag, duration and repeat rule in fields. Values come in from a
 * cursor positioned on the row or from a query on the row's URI. They go out through commit, which
 * inserts a new row when the id is -1 and updates the existing row otherwise. The generic get and
 * set accessors map the engine's field ids onto those same fields, so the engine writes an event
 * by calling set methods and then commit. Repeat rules are stored as RRULE text and converted to
 * and from RepeatRule objects on demand, using the day, week and month bit tables at the top of
 * the class.
 */
package com.dalvato.sync.client.pim.event;

import java.util.Date;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.utils.BUtils;

public class BEvent implements Event {

    // KEYS
    private static final String KEY_FREQ = "FREQ=";
    private static final String KEY_UNTIL = "UNTIL=";
    private static final String KEY_INTERVAL = "INTERVAL=";
    private static final String KEY_BYDAY = "BYDAY=";
    private static final String KEY_BYMONTHDAY = "BYMONTHDAY=";
    private static final String KEY_BYMONTH = "BYMONTH=";

    // FREQUENCIES
    private static final String FREQ_DAILY = "DAILY";
    private static final String FREQ_WEEKLY = "WEEKLY";
    private static final String FREQ_MONTHLY = "MONTHLY";
    private static final String FREQ_YEARLY = "YEARLY";

    // DAYS
    private static final String[] DAYS_OF_WEEK_AS_STRING = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
    /**
     * Indexed by the week number written in front of a BYDAY day code. Parsing maps week n to
     * POSITIONS[n], and formatting writes the first index from 1 whose entry shares a bit with the
     * rule's week value.
     */
    private static final int POSITIONS[] = {
        0, 1, 2, 4, 8, 16
    };
    /**
     * Parallel to DAYS_OF_WEEK_AS_STRING: entry i is the bit for the day code at the same index.
     * Parsing ORs these bits together, and formatting tests each one in this order.
     */
    private static final int DAYS_OF_WEEK[] = {
        32768, 16384, 8192, 4096, 2048, 1024, 65536
    };
    /**
     * Indexed by month number. Formatting starts at 1, so slot 0 is never written, and parsing
     * uses the BYMONTH number directly as the index.
     */
    private static final int MONTHS_IN_YEAR[] = {
        0, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608,
        16777216, 33554432, 67108864, 134217728, 268435456
    };

    /**
     * getFields uses this length minus one, six, as the size of its scratch array before trimming
     * it.
     */
    public static final int[] mSupportedFields = new int[] {
        Event.UID, Event.SUMMARY, Event.NOTE, Event.LOCATION, Event.START, Event.END, 1100
    };

    private static final String TAG = "BEvent - ";
    private String mSummary;
    private String mNote;
    private String mLocation;
    /**
     * Start and end are in milliseconds. A value of zero or less counts as unset in countValues,
     * getFields and getContentvalues.
     */
    private long mStart;
    private long mEnd;
    private boolean mAllDay;
    /**
     * Raw duration text from the row. It is used to derive mEnd when no end is stored, and it is
     * written back unchanged.
     */
    private String mDuration;
    /**
     * Repeat rule kept as RRULE text such as FREQ=WEEKLY;BYDAY=MO. It is converted only when
     * getRepeat or setRepeat is called.
     */
    private String mRepeatRule;

    private String mRevision;

    /**
     * Row id, or -1 for an event not yet inserted. commit relies on the -1 to choose create over
     * update.
     */
    private long mEventId;

    /**
     * Set once the id is known. load(Cursor, ...) only fills an event whose URI is still null.
     */
    private Uri mEventUri;

    private Context mContext;

    /**
     * Pass -1 for a new event. Any non-negative id also builds the row URI so that load(IFields)
     * can query it, while a negative id leaves the URI null.
     */
    public BEvent(Context context, long eventId) {
        mContext = context;
        mEventId = eventId;
        if (mEventId >= 0) {
            mEventUri = eventUri(mEventId);
        }
    }

    /**
     * Builds an unsaved event and fills it from the cursor's current row. The load also takes the
     * id from column 0 and sets the URI, so a later commit updates rather than inserts.
     */
    public static BEvent createAndLoad(Context a_Context, Cursor a_Cursor, IFields fields) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", "BEvent - createAndLoad");
        BEvent ev = new BEvent(a_Context, -1);
        ev.load(a_Cursor, true, fields);
        return ev;
    }

    /**
     * Reads only when no URI is set yet, so a second call, or a call on an event built with a real
     * id, does nothing. The id is taken from column 0 before the other columns are read.
     */
    public void load(Cursor a_Cursor, boolean a_ForHashCode, IFields fields) {
        if (a_Cursor != null) {
            if (mEventUri == null) {
                mEventId = a_Cursor.getLong(0);
                mEventUri = eventUri(mEventId);
                loadFields(a_Cursor, fields);
            }
        }
    }

    /**
     * Queries the single row at mEventUri and loads its columns. It does nothing when the URI is
     * null or the query finds no row, and any cursor returned is closed.
     */
    public void load(IFields fields) {
        if (mEventUri != null) {
            Cursor cur = mContext.getContentResolver().query(mEventUri, CalendarTools.EVENTS_PROJECTION, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    loadFields(cur, fields);
                }
                cur.close();
            }
        }
    }

    /**
     * Reads by fixed column index: 1 summary, 2 location, 3 note, 4 start, 5 end, 6 all-day, 7
     * duration, 8 repeat rule.
     */
    protected void loadFields(Cursor a_Cursor, IFields fields) {
        mSummary = a_Cursor.getString(1);
        mNote = a_Cursor.getString(3);
        mLocation = a_Cursor.getString(2);
        mStart = a_Cursor.getLong(4);
        mEnd = a_Cursor.getLong(5);
        // Any exception from here on is logged and swallowed. Fields already read stay set, the
        // rest keep their old values, and the empty-to-null cleanup below is skipped if the
        // failure comes first.
        try {
            mAllDay = a_Cursor.getInt(6) == 1;
            mDuration = a_Cursor.getString(7);
            mRepeatRule = a_Cursor.getString(8);

            // Empty note and location become null, so getContentvalues leaves them out of the
            // values written back.
            if (mNote != null && mNote.length() == 0) {
                mNote = null;
            }

            if (mLocation != null && mLocation.length() == 0) {
                mLocation = null;
            }

            // derive the end from the duration when no end is stored
            if (mEnd == 0 && mDuration != null) {
                // The last letter picks the unit, and the characters between the first and last
                // letters are the count. For P2H the unit is 3,600,000 ms and the count is 2, so
                // mEnd becomes mStart plus 7,200,000. An unknown unit leaves mEnd at 0, and a
                // non-numeric count throws into the catch below.
                long durationMultiplier = 0;
                if (mDuration.endsWith("S")) {
                    durationMultiplier = 1000;
                } else if (mDuration.endsWith("M")) {
                    durationMultiplier = 60 * 1000;
                } else if (mDuration.endsWith("H")) {
                    durationMultiplier = 60 * 60 * 1000;
                } else if (mDuration.endsWith("D")) {
                    durationMultiplier = 24 * 60 * 60 * 1000;
                }
                if (durationMultiplier > 0) {
                    durationMultiplier *= Integer.parseInt(mDuration.substring(1, mDuration.length() - 1));
                    mEnd = mStart + durationMultiplier;
                }
            }
        } catch (Exception ex) {
            if (AppConfig.DEBUG) Log.w("PHONEBOOK", "BEvent - loadFields() - error with duration", ex);
        }
    }

    /**
     * Appends the id to the events URI. update builds the same URI through
     * ContentUris.withAppendedId.
     */
    public static Uri eventUri(long a_Id) {
        return Uri.withAppendedPath(CalendarTools.getEventsUri(), Long.toString(a_Id));
    }

    /**
     * Returns the last path segment as a long. A non-numeric segment throws NumberFormatException.
     */
    public static long parseContactUri(Uri a_ContactUri) {
        return Long.parseLong(a_ContactUri.getLastPathSegment());
    }

    /**
     * Parses the stored text into a new RepeatRule on each call. When no rule is stored, the
     * result is an empty RepeatRule.
     */
    public RepeatRule getRepeat() {
        return parseAndroidRRule(mRepeatRule);
    }

    /**
     * Null clears the rule. Otherwise the rule is formatted, and a rule with frequency 0 also ends
     * up stored as null.
     */
    public void setRepeat(RepeatRule a_Value) {
        if (a_Value == null) {
            mRepeatRule = null;
        }
        else {
            mRepeatRule = formatAndroidRRule(a_Value);
        }
    }

    /**
     * Each add method forwards to its set counterpart with index 0, since every field here holds
     * at most one value.
     */
    public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
        setBinary(a_Field, 0, a_Attributes, a_Value, a_Offset, a_Length);
    }

    public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
        setBoolean(a_Field, 0, a_Attributes, a_Value);
    }

    public void addDate(int a_Field, int a_Attributes, long a_Value) {
        setDate(a_Field, 0, a_Attributes, a_Value);
    }

    public void addInt(int a_Field, int a_Attributes, int a_Value) {
        setInt(a_Field, 0, a_Attributes, a_Value);
    }

    public void addString(int a_Field, int a_Attributes, String a_Value) {
        setString(a_Field, 0, a_Attributes, a_Value);
    }

    public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
        setStringArray(a_Field, 0, a_Attributes, a_Value);
    }

    public void addToCategory(String category) {
    }

    /**
     * Inserts while the id is still -1 and updates the stored row otherwise. A successful insert
     * sets the id, so a second commit updates.
     */
    public void commit(IFields fields) throws PIMException {
        if (mEventId == -1) {
            create();
        }
        else {
            update(fields);
        }
    }

    /**
     * Puts only the values that are set: null strings and non-positive times are left out, so an
     * update keeps the row's current column for them. allDay is always written, as 1 or 0.
     */
    private ContentValues getContentvalues() {
        ContentValues values = new ContentValues();

        if (mSummary != null) {
            values.put("title", mSummary);
        }

        if (mNote != null) {
            values.put("description", mNote);
        }

        if (mLocation != null) {
            values.put("eventLocation", mLocation);
        }

        if (mStart > 0) {
            values.put("dtstart", mStart);
        }

        if (mEnd > 0) {
            values.put("dtend", mEnd);
        }

        values.put("allDay", mAllDay ? 1 : 0);

        if (mDuration != null) {
            values.put("duration", mDuration);
        }

        if (mRepeatRule != null) {
            values.put("rrule", mRepeatRule);
        }

        return values;
    }

    /**
     * Inserts with the calendar_id column set to 1. On success it adopts the returned URI, and its
     * last segment as the id; a null result becomes a PIMException.
     */
    private void create() throws PIMException {
        ContentValues values = getContentvalues();
        values.put("calendar_id", 1);
        Uri resultUri = mContext.getContentResolver().insert(CalendarTools.getEventsUri(), values);
        if (resultUri == null) {
            throw new PIMException("impossible to create event", 1);
        }
        else {
            mEventId = Long.parseLong(resultUri.getLastPathSegment());
            mEventUri = resultUri;
        }
    }

    /**
     * Writes the values from getContentvalues to the row with this id.
     */
    private void update(IFields fields) throws PIMException {
        ContentValues values =  getContentvalues();
        mContext.getContentResolver().update(ContentUris.withAppendedId(CalendarTools.getEventsUri(), mEventId), values, null, null);
    }

    /**
     * Returns 1 when the field has a non-empty value and 0 otherwise. UID always counts, field
     * 1100 is the repeat rule text, and unknown fields count 0.
     */
    public int countValues(int field) {
        boolean has = false;
        switch (field) {
            case Event.SUMMARY:
                has = mSummary != null && mSummary.length() != 0;
                break;
            case Event.NOTE:
                has = mNote != null && mNote.length() != 0;
                break;
            case Event.LOCATION:
                has = mLocation != null && mLocation.length() != 0;
                break;
            case Event.START:
                has = mStart > 0;
                break;
            case Event.END:
                has = mEnd > 0;
                break;
            case 1100:
                has = mRepeatRule != null && mRepeatRule.length() != 0;
                break;
            case Event.REVISION:
                has = mRevision != null && mRevision.length() != 0;
                break;
            case Event.UID:
                has = true;
                break;
        }
        return has ? 1 : 0;
    }

    public int getAttributes(int a_Field, int a_Index) throws UnsupportedFieldException {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "BEvent - GetAttributes");
        switch (a_Field) {
            
            default:
                break;
        }
        return 0;
    }

    public byte[] getBinary(int a_Field, int a_Index) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "BEvent - GetBinary return NULL");
        return null;
    }

    /**
     * Field 1101 reads the all-day flag, and any other field returns false.
     */
    public boolean getBoolean(int a_Field, int a_Index) {
        boolean ret = false;
        switch (a_Field) {
            case 1101:
                ret = mAllDay;
                break;

            default:
                break;
        }
        return ret;
    }

    public String[] getCategories() {
        return null;
    }

    /**
     * Returns the start or end as stored, or 0 for any other field.
     */
    public long getDate(int a_Field, int a_Index) {
        long ret = 0;
        switch (a_Field) {
            case Event.START:
                ret = mStart;
                break;
            case Event.END:
                ret = mEnd;
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Collects the fields that hold a value in a fixed order, then copies them into an array of
     * exactly that length when fewer than six were found. For an event with only a summary and a
     * start, the result is START followed by SUMMARY.
     */
    public int[] getFields() {
        int[] sp = new int[mSupportedFields.length - 1];
        int index = 0;
        if (mLocation != null && mLocation.length() > 0)
            sp[index++] = Event.LOCATION;
        if (mNote != null && mNote.length() > 0)
            sp[index++] = Event.NOTE;
        if (mRevision != null && mRevision.length() > 0)
            sp[index++] = Event.REVISION;
        if (mStart > 0)
            sp[index++] = Event.START;
        if (mEnd > 0)
            sp[index++] = Event.END;
        if (mSummary != null && mSummary.length() > 0)
            sp[index++] = Event.SUMMARY;
        if (mRepeatRule != null && mRepeatRule.length() > 0) {
            sp[index++] = 1100;
        }
        if (index < mSupportedFields.length - 1) {
            int[] spTemp = new int[index];
            for (int i = 0; i < spTemp.length; i++) {
                spTemp[i] = sp[i];
            }
            sp = spTemp;
        }
        return sp;
    }

    public int getInt(int a_Field, int a_Index) {
        return 0;
    }

    public PIMList getPIMList() {
        return null;
    }

    /**
     * Maps field ids onto the stored strings. UID gives the row id as text, which is -1 before the
     * first insert; 1100 gives the repeat rule text, 1003 the raw duration, and other fields give
     * null.
     */
    public String getString(int a_Field, int a_Index) {
        String ret = null;
        switch (a_Field) {
            case Event.NOTE:
                ret = mNote;
                break;
            case Event.LOCATION:
                ret = mLocation;
                break;
            case Event.SUMMARY:
                ret = mSummary;
                break;
            case 1100:
                ret = mRepeatRule;
                break;

            case Event.UID:
                ret = Long.toString(mEventId);
                break;

            case 1003:
                ret = mDuration;
                break;
        }
        return ret;
    }

    public String[] getStringArray(int field, int index) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "BEvent - getStringArray return NULL");
        return null;
    }

    public boolean isModified() {
        return false;
    }

    public int maxCategories() {
        return 0;
    }

    public void removeFromCategory(String category) {
    }

    public void removeValue(int a_Field, int a_Index) {
    }

    public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "BEvent - setBinary do NOTHING");
    }

    /**
     * Only field 1101 is stored, as the all-day flag; other fields are ignored.
     */
    public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
        switch (a_Field) {
            case 1101:
                mAllDay = a_Value;
                break;

            default:
                break;
        }
    }

    /**
     * Stores the start or end unchanged; other date fields are ignored.
     */
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
        switch (a_Field) {
            case Event.START:
                mStart = a_Value;
                break;
            case Event.END:
                mEnd = a_Value;
                break;

            default:
                break;
        }
    }

    public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {
    }

    /**
     * Note, location and summary are trimmed before they are stored. The repeat rule text under
     * 1100 is stored as given, and other fields are ignored.
     */
    public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
        switch (a_Field) {
            case Event.NOTE:
                mNote = a_Value.trim();
                break;
            case Event.LOCATION:
                mLocation = a_Value.trim();
                break;
            case Event.SUMMARY:
                mSummary = a_Value.trim();
                break;
            case 1100:
                mRepeatRule = a_Value;
                break;
            default:
                break;
        }
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "BEvent - setStringArray do NOTHING");
    }

    /**
     * Row id as text, the same value getString returns for UID, while getUid returns null.
     */
    public String getId() {
        return Long.toString(mEventId);
    }

    public String getUid() {
        return null;
    }

    @Override
    public int hashCode() {
        // Folds every content field into one value, starting from -1, with start and end going
        // through Long hash codes. The id and revision are left out, so two events with the same
        // content give the same hash.
        int hashcode = -1;
        hashcode = BUtils.createHash(hashcode, mSummary);
        hashcode = BUtils.createHash(hashcode, mNote);
        hashcode = BUtils.createHash(hashcode, mLocation);
        hashcode = BUtils.combineHash(hashcode, new Long(mStart).hashCode());
        hashcode = BUtils.combineHash(hashcode, new Long(mEnd).hashCode());
        hashcode = BUtils.combineHash(hashcode, mAllDay ? 1 : 0);
        hashcode = BUtils.createHash(hashcode, mDuration);
        hashcode = BUtils.createHash(hashcode, mRepeatRule);
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", "hashCode() - " + hashcode);
        return hashcode;
    }

    /**
     * Reads FREQ, UNTIL and INTERVAL from anywhere in the text, then the parts specific to the
     * frequency. Each value runs from its key to the next ';' or to the end. For
     * FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE the rule gets WEEKLY, interval 2, and the MO and WE bits
     * ORed together.
     */
    public RepeatRule parseAndroidRRule(String a_RRule) {
        final RepeatRule rule = new RepeatRule();

        if (a_RRule != null) {
            int keyIndex = a_RRule.indexOf(KEY_FREQ);
            if (keyIndex >= 0) {
                int end = a_RRule.indexOf(";", keyIndex);
                // A frequency name outside the four known ones sets no FREQUENCY.
                String value = a_RRule.substring(keyIndex + KEY_FREQ.length(), end == -1 ? a_RRule.length() : end);
                if (value.equalsIgnoreCase(FREQ_DAILY)) {
                    rule.setInt(RepeatRule.FREQUENCY, RepeatRule.DAILY);
                }
                else if (value.equalsIgnoreCase(FREQ_WEEKLY)) {
                    rule.setInt(RepeatRule.FREQUENCY, RepeatRule.WEEKLY);
                }
                else if (value.equalsIgnoreCase(FREQ_MONTHLY)) {
                    rule.setInt(RepeatRule.FREQUENCY, RepeatRule.MONTHLY);
                }
                else if (value.equalsIgnoreCase(FREQ_YEARLY)) {
                    rule.setInt(RepeatRule.FREQUENCY, RepeatRule.YEARLY);
                }
            }
            keyIndex = a_RRule.indexOf(KEY_UNTIL);
            long end = 0;
            if (keyIndex >= 0) {
                int endIndex = a_RRule.indexOf(";", keyIndex);
                String value = a_RRule.substring(keyIndex + KEY_UNTIL.length(), endIndex == -1 ? a_RRule.length() : endIndex);
                // A date-only value of eight characters gets a midnight UTC time appended before
                // BUtils.UTCToDate parses it.
                if (value.length() == 8)
                    value += "T000000Z";
                final Date date = BUtils.UTCToDate(value);
                end = date.getTime();
                rule.setDate(RepeatRule.END, end);
            }

            keyIndex = a_RRule.indexOf(KEY_INTERVAL);
            if (keyIndex >= 0) {
                int endIndex = a_RRule.indexOf(";", keyIndex);
                rule.setInt(RepeatRule.INTERVAL, Integer.parseInt(a_RRule.substring(keyIndex + KEY_INTERVAL.length(), endIndex == -1 ? a_RRule.length() : endIndex)));
            }
            else {
                // Without INTERVAL the rule gets 1, which formatAndroidRRule in turn leaves out.
                rule.setInt(RepeatRule.INTERVAL, 1);
            }

            switch (rule.getInt(RepeatRule.FREQUENCY)) {
                case RepeatRule.DAILY:
                    // nothing more
                    break;
                case RepeatRule.WEEKLY:
                    // BYDAY, comma separated can appear
                    keyIndex = a_RRule.indexOf(KEY_BYDAY);
                    if (keyIndex >= 0) {
                        int endIndex = a_RRule.indexOf(";", keyIndex);
                        String bydayValue = a_RRule.substring(keyIndex + KEY_BYDAY.length(), endIndex == -1 ? a_RRule.length() : endIndex);
                        String[] parts = bydayValue.split(",");
                        int dayInWeek = 0;
                        for (int i = 0; i < parts.length; i++) {
                            dayInWeek |= dayFromString(parts[i]);
                        }
                        // Unknown day codes add 0, and the day bits are set only when at least one
                        // code was recognised.
                        if (dayInWeek > 0) rule.setInt(RepeatRule.DAY_IN_WEEK, dayInWeek);
                    }
                    break;
                case RepeatRule.MONTHLY:
                    // BYMONTHDAY
                    int bmd = 0;
                    // For monthly rules BYMONTHDAY wins over BYDAY: BYDAY is read only when no
                    // BYMONTHDAY key is present.
                    keyIndex = a_RRule.indexOf(KEY_BYMONTHDAY);
                    if (keyIndex >= 0) {
                        int endIndex = a_RRule.indexOf(";", keyIndex);
                        String bymonthDayValue = a_RRule.substring(keyIndex + KEY_BYMONTHDAY.length(), endIndex == -1 ? a_RRule.length() : endIndex);
                        if (bymonthDayValue != null && bymonthDayValue.length() > 0) {
                            // Integer.valueOf throws NumberFormatException on a non-numeric day,
                            // and nothing here catches it, so it leaves parseAndroidRRule and
                            // getRepeat.
                            bmd = Integer.valueOf(bymonthDayValue);
                            rule.setInt(RepeatRule.DAY_IN_MONTH, bmd);
                        }
                    }
                    else {
                        // BYDAY
                        keyIndex = a_RRule.indexOf(KEY_BYDAY);
                        if (keyIndex >= 0) {
                            int endIndex = a_RRule.indexOf(";", keyIndex);
                            String bydayValue = a_RRule.substring(keyIndex + KEY_BYDAY.length(), endIndex == -1 ? a_RRule.length() : endIndex);
                            String[] parts = bydayValue.split(",");
                            for (int i = 0; i < parts.length; i++) {
                                String s  = parts[i];
                                // The prefix before the two-letter day is the week, so "2TU" gives
                                // POSITIONS[2] = 2 and TU = 16384. An empty prefix counts as 0, a
                                // prefix outside 0 to 5 sets no week, and each part overwrites the
                                // previous one, so only the last part is kept.
                                String prefix = s.substring(0, s.length() - 2);
                                int week = prefix.length() == 0 ? 0 : Integer.valueOf(prefix);
                                if (week >= 0 && week < POSITIONS.length) {
                                    rule.setInt(RepeatRule.WEEK_IN_MONTH, POSITIONS[week]);
                                }
                                rule.setInt(RepeatRule.DAY_IN_WEEK, dayFromString(s.substring(s.length() - 2, s.length())));
                            }
                        }
                    }
                    break;
                case RepeatRule.YEARLY:
                    // BYMONTHDAY
                    keyIndex = a_RRule.indexOf(KEY_BYMONTHDAY);
                    if (keyIndex >= 0) {
                        int endIndex = a_RRule.indexOf(";", keyIndex);
                        String bymonthDayValue = a_RRule.substring(keyIndex + KEY_BYMONTHDAY.length(), endIndex == -1 ? a_RRule.length() : endIndex);
                        if (bymonthDayValue != null && bymonthDayValue.length() > 0) {
                            rule.setInt(RepeatRule.DAY_IN_MONTH, Integer.valueOf(bymonthDayValue));
                        }
                    }
                    // BYMONTH
                    keyIndex = a_RRule.indexOf(KEY_BYMONTH);
                    if (keyIndex >= 0) {
                        int endIndex = a_RRule.indexOf(";", keyIndex);
                        String bymonthValue = a_RRule.substring(keyIndex + KEY_BYMONTH.length(), endIndex == -1 ? a_RRule.length() : endIndex);
                        if (bymonthValue != null && bymonthValue.length() > 0) {
                            // The BYMONTH number indexes MONTHS_IN_YEAR directly. Month 3 gives
                            // the bit 524288, which appendMonthInYear turns back into 3.
                            rule.setInt(RepeatRule.MONTH_IN_YEAR, MONTHS_IN_YEAR[Integer.valueOf(bymonthValue)]);
                        }
                    }
                    break;
            }
        }
        return rule;
    }

    /**
     * Case-insensitive linear lookup of a two-letter code, returning the matching DAYS_OF_WEEK bit
     * or 0 when none matches; TU gives 16384.
     */
    private int dayFromString(String a_Day) {
        int index = 0;
        int ret = 0;
        while (index < DAYS_OF_WEEK_AS_STRING.length) {
            if (a_Day.equalsIgnoreCase(DAYS_OF_WEEK_AS_STRING[index])) {
                ret = DAYS_OF_WEEK[index];
                break;
            }
            ++index;
        }
        return ret;
    }

    /**
     * Writes FREQ first, then UNTIL, INTERVAL, BYDAY, BYMONTHDAY and BYMONTH, each only when its
     * value is set, joined by ';'. It returns null when no frequency is set. A weekly rule with
     * interval 2 and the MO and WE bits gives FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
     */
    public String formatAndroidRRule(RepeatRule a_RRule) {
        final int frequency = a_RRule.getInt(RepeatRule.FREQUENCY);
        final long endDate = a_RRule.getDate(RepeatRule.END);
        final int interval = a_RRule.getInt(RepeatRule.INTERVAL);
        final int dayInWeek = a_RRule.getInt(RepeatRule.DAY_IN_WEEK);
        final int dayInMonth = a_RRule.getInt(RepeatRule.DAY_IN_MONTH);
        final int weekInMonth = a_RRule.getInt(RepeatRule.WEEK_IN_MONTH);
        final int monthInYear = a_RRule.getInt(RepeatRule.MONTH_IN_YEAR);
        if (frequency == 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        result.append(KEY_FREQ);
        switch (frequency) {
            case RepeatRule.DAILY:
                result.append(FREQ_DAILY);
                break;
            case RepeatRule.WEEKLY:
                result.append(FREQ_WEEKLY);
                break;
            case RepeatRule.MONTHLY:
                result.append(FREQ_MONTHLY);
                break;
            case RepeatRule.YEARLY:
                result.append(FREQ_YEARLY);
                break;
        }

        // An end date of zero means no end, so no UNTIL is written.
        if (endDate != 0) {
            result.append(';');
            result.append(KEY_UNTIL);
            result.append(BUtils.dateToUTC(endDate));
        }
        // An interval of 1 or less is omitted, which matches the default of 1 that parsing
        // applies.
        if (interval > 1) {
            result.append(';');
            result.append(KEY_INTERVAL);
            result.append(interval);
        }
        
        if (dayInWeek != 0) {
            result.append(';');
            result.append(KEY_BYDAY);

            // With a week set, one week number is written before the day codes: week bit 2 with TU
            // gives BYDAY=2TU. With several day bits, the number prefixes only the first code.
            if (weekInMonth != 0) {
                appendWeekInMonth(weekInMonth, result);
            }
            appendDayInWeek(dayInWeek, result);
        }

        if (dayInMonth != 0) {
            result.append(';');
            result.append(KEY_BYMONTHDAY);
            result.append(dayInMonth);
        }
        
        if (monthInYear != 0) {
            result.append(';');
            result.append(KEY_BYMONTH);
            appendMonthInYear(monthInYear, result);
        }
        
        return result.toString();
    }

    /**
     * Appends the index of the first POSITIONS entry from 1 that shares a bit with the value, so 4
     * gives 3. Only one week is written, and a value with no matching bit appends nothing.
     */
    private void appendWeekInMonth(int a_WeekInMonth, StringBuilder a_Builder) {
        int i = 1;
        while (i < POSITIONS.length) {
            if ((POSITIONS[i] & a_WeekInMonth) != 0) {
                a_Builder.append(i);
                break;
            }
            ++i;
        }
    }

    /**
     * Appends the code of each set day bit in DAYS_OF_WEEK order, MO through SU, separated by
     * commas.
     */
    private void appendDayInWeek(int a_DayInWeek, StringBuilder a_Builder) {
        boolean comma = false;
        int i = 0;
        while (i < DAYS_OF_WEEK.length) {
            if ((DAYS_OF_WEEK[i] & a_DayInWeek) != 0) {
                if (comma) a_Builder.append(',');
                a_Builder.append(DAYS_OF_WEEK_AS_STRING[i]);
                comma = true;
            }
            ++i;
        }
    }

    /**
     * Appends the first month number from 1 whose bit is set, so only one month is written even
     * when several bits are present.
     */
    private void appendMonthInYear(int a_MonthInYear, StringBuilder a_Builder) {
        int i = 1;
        while (i < MONTHS_IN_YEAR.length) {
            if ((MONTHS_IN_YEAR[i] & a_MonthInYear) != 0) {
                a_Builder.append(i);
                break;
            }
            ++i;
        }
    }
}
