package com.dalvato.phonebook.contact.ui;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ContactPhotoTools;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Lists contact birthdays from the cursor: column 0 is the contact id, 1 the name, 3 the birthday
 * as "yyyy-MM-dd", 5 the photo id, which may be null. Each row shows the days until the next
 * birthday and the age.
 */
public class ContactBirthdayListAdapter extends CursorAdapter {

    public static final String TAG = ContactBirthdayListAdapter.class.getSimpleName() + " - ";

    public static class Holder {
        public long contactId;
        public ImageView photoView;
        public TextView nameView;
        public TextView labelView;
        public TextView textView;
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
    }

    /** number of reference year for all birthdays */
    private static final int YEAR = 1970;

    /** converter from sqlite text date to SimpleDataFormat */
    private final SimpleDateFormat mFormatFrom = new SimpleDateFormat("yyyy-MM-dd");

    /** display format of the birthday */
    private final SimpleDateFormat mFormatTo = new SimpleDateFormat("d MMM yyyy");

    /** hack calendar */
    private final Calendar mTmp1970Calendar = Calendar.getInstance();

    /**
     * This is captured once when the adapter is built, and ages use this year for as long as the
     * adapter lives.
     */
    private final int nowYear = Calendar.getInstance().get(Calendar.YEAR);

    /** Today */
    private final Calendar mNow1970Calendar = Calendar.getInstance();

    /** Today's day of year */
    private final int mNowDayOfYear;

    /** the context we will use */
    private final Context mContext;

    /** the contacts access */
    private final ContactAccess mContactAccess;

    /** the layout to display */
    private final int mLayout;

    /** the layout inflater to make xml inflate work */
    private final LayoutInflater mLayoutInflater;

    private final HashMap<Long, SoftReference<String>> mNameCache = new HashMap<Long, SoftReference<String>>(64);
    private final HashMap<Long, SoftReference<Bitmap>> mPhotoCache = new HashMap<Long, SoftReference<Bitmap>>(64);

    protected String mUnknownNameText;

    /**
     * A birthday list adapter
     *
     * @param a_Context
     *            - The current context
     * @param a_Layout
     *            Layout id for each row
     * @param c
     *            cursor
     */
    public ContactBirthdayListAdapter(Context a_Context, Cursor c, int a_Layout) {
        super(a_Context, c);
        mContext = a_Context;
        mLayout = a_Layout;
        mLayoutInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContactAccess = ContactAccessFactory.create(mContext);

        // The time fields are cleared and the year is forced to 1970, so today and each birthday
        // are compared as day-of-year values within the same non-leap year. With this lenient
        // calendar, a 29 February date becomes 1 March, day 60.
        mNow1970Calendar.set(Calendar.HOUR, 0);
        mNow1970Calendar.set(Calendar.MINUTE, 0);
        mNow1970Calendar.set(Calendar.SECOND, 0);
        mNow1970Calendar.set(Calendar.MILLISECOND, 0);
        mNow1970Calendar.set(Calendar.YEAR, YEAR);
        // This is computed once, so a row bound after midnight still counts from the day the
        // adapter was built.
        mNowDayOfYear = mNow1970Calendar.get(Calendar.DAY_OF_YEAR);

        mUnknownNameText = a_Context.getResources().getText(android.R.string.unknownName).toString();
    }

    @Override
    public View newView(Context a_Context, Cursor a_Cursor, ViewGroup a_Parent) {
        View l_View = mLayoutInflater.inflate(mLayout, a_Parent, false);
        Holder l_Holder = new Holder();

        l_Holder.photoView = (ImageView) l_View.findViewById(R.id.photo);
        l_Holder.nameView = (TextView) l_View.findViewById(R.id.name);
        l_Holder.textView = (TextView) l_View.findViewById(R.id.message_icon_text);
        l_Holder.labelView = (TextView) l_View.findViewById(R.id.message_text);
        l_View.setTag(l_Holder);

        return l_View;
    }

    @Override
    public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
        Holder l_Holder = (Holder) a_View.getTag();
        String l_DateString;
        Date l_Date;
        int l_AgeDiff;
        int l_DayOfYear;
        int l_DaysDiff;

        // This clears drawables a recycled row may still carry.
        l_Holder.labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        long l_ContactId = a_Cursor.getLong(0);
        l_Holder.contactId = l_ContactId;
        String name;

        // Names and photos are cached per contact id behind soft references. A cleared reference
        // triggers a reload, and entries are never removed.
        SoftReference<String> nameRef = mNameCache.get(l_ContactId);
        if (nameRef == null) {
            name = retrieveName(a_Cursor, l_ContactId);
            mNameCache.put(l_ContactId, new SoftReference<String>(name));
        } else {
            name = nameRef.get();
            if (name == null) {
                name = retrieveName(a_Cursor, l_ContactId);
                mNameCache.put(l_ContactId, new SoftReference<String>(name));
            }
        }

        l_Holder.nameView.setText(name);

        Bitmap bm;

        SoftReference<Bitmap> bmRef = mPhotoCache.get(l_ContactId);
        if (bmRef == null) {
            bm = retrievePhoto(a_Cursor);
            mPhotoCache.put(l_ContactId, new SoftReference<Bitmap>(bm));
        } else {
            bm = bmRef.get();
            if (bm == null) {
                bm = retrievePhoto(a_Cursor);
                mPhotoCache.put(l_ContactId, new SoftReference<Bitmap>(bm));
            }
        }

        l_Holder.photoView.setImageBitmap(bm);

        // If the date cannot be parsed, the row falls back to the current time, so it normally
        // shows as a birthday today.
        l_DateString = a_Cursor.getString(3);
        try {
            l_Date = mFormatFrom.parse(l_DateString);
        }
        catch (ParseException e) {
            Log.e("PHONEBOOK", TAG + "cannot parse birthday", e);
            l_Date = new Date();
        }

        // This calendar is shared by all rows. The birth year is read before it is overwritten
        // with 1970.
        mTmp1970Calendar.setTime(l_Date);
        l_AgeDiff = nowYear - mTmp1970Calendar.get(Calendar.YEAR);
        mTmp1970Calendar.set(Calendar.YEAR, YEAR);
        l_DayOfYear = mTmp1970Calendar.get(Calendar.DAY_OF_YEAR);
        // A negative value means the birthday is still ahead this year, and a positive one means
        // it has passed. For example, with today at day 100, a birthday on day 110 gives -10 and
        // shows 10; a birthday on day 90 gives 10 and shows 365 - 10 = 355.
        l_DaysDiff = mNowDayOfYear - l_DayOfYear;
        // A negative age difference means the birth year is after the current year.
        if (l_AgeDiff >= 0) {
            if (l_DaysDiff == 0) {
                String l_AgeString = getAgeStr(mContext, l_AgeDiff);
                l_Holder.labelView.setText( new StringBuilder().append(mFormatTo.format(l_Date)).append(", ").append(l_AgeString).append(" ").append(a_Context.getString(R.string.today)) .toString());
                l_Holder.textView.setText("");
                l_Holder.textView.setBackgroundResource(R.drawable.icon_small_birthday);
            }
            else if (l_DaysDiff < 0) {
                String l_AgeString = getAgeStr(mContext, l_AgeDiff);
                l_Holder.labelView.setText( new StringBuilder().append(mFormatTo.format(l_Date)).append(", ").append(l_AgeString).toString());
                l_Holder.textView.setText(Integer.toString(-l_DaysDiff));
                l_Holder.textView.setBackgroundResource(getBirthdayBackground(-l_DaysDiff));
            }
            else {
                // This year's birthday has passed, so the age shown is the one reached at the next
                // birthday.
                l_AgeDiff = l_AgeDiff + 1;
                String l_AgeString = getAgeStr(mContext, l_AgeDiff);
                l_Holder.labelView.setText( new StringBuilder().append(mFormatTo.format(l_Date)).append(", ").append(l_AgeString).toString());
                l_Holder.textView.setText(Integer.toString(365 - l_DaysDiff));
                l_Holder.textView.setBackgroundResource(getBirthdayBackground(365 - l_DaysDiff));

            }
        }
        else {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Birthday in the future");

            String l_AgeString = getAgeStr(mContext, l_AgeDiff);
            l_Holder.labelView.setText( new StringBuilder().append(mFormatTo.format(l_Date)).append(", ").append(l_AgeString).toString());
            l_Holder.textView.setText(Integer.toString(365 - l_DaysDiff + 1));
            l_Holder.textView.setBackgroundResource(getBirthdayBackground(365 - l_DaysDiff + 1));

        }
    }

    /**
     * Get the correct ID for the background of the icon. Used in the dob view.
     *
     * @param a_Count
     *            - Number of days left to the BirthDay
     * @return The drawable id to use.
     */
    private static int getBirthdayBackground(int a_Count) {
        // The counts fall into buckets: above 300 uses most_6, 241-300 most_5, 181-240 most_4,
        // 121-180 most_3, 61-120 most_2, and 60 or less most_1.
        return a_Count > 300 ? R.drawable.most_6
                : a_Count > 240 ? R.drawable.most_5
                : a_Count > 180 ? R.drawable.most_4
                : a_Count > 120 ? R.drawable.most_3
                : a_Count > 60 ? R.drawable.most_2
                : R.drawable.most_1;
    }

    /**
     * Get the age text to display.
     *
     * @param a_Count
     *            - Number of years
     * @return The age text.
     */
    private static String getAgeStr(Context a_Context, int a_Count) {
        // Zero, one and negative counts all use the singular text. Otherwise the number is joined
        // directly to the time_years text, with no space added.
        return a_Count <= 1 ? a_Context.getResources().getString(R.string.time_one_year) :
            a_Count + a_Context.getResources().getString(R.string.time_years);
    }

    /**
     * Retrieves the contact name knowing the cursr and the contact id. Might
     * perform a request contact database in some cases.
     *
     * @param cursor the cursor for contact information
     * @param contactId the contact id of the contact to retrieve information
     * @return the contact name
     */
    private String retrieveName(Cursor cursor, long contactId) {
        // If the name column holds the contact id as text, no real name was stored, so the name is
        // looked up through contact access.
        String name = cursor.getString(1);

        // if the name is the contact uri, we might only have a phone number
        // field, so we have to
        // make a request to the database to ask more fields
        if (String.valueOf(contactId).equals(name)) {
            name = mContactAccess.getName(ContactAccessFactory.create(contactId));
        }

        // if no success, return "unknown"
        if (name == null) {
            // This method never returns null, so the cache always holds a displayable name.
            name = mUnknownNameText;
        }

        return name;
    }

    /**
     * Retrieves the contact photo, if any. If none, return
     * the default photo.
     *
     * @param cursor
     *            the contact db cursor
     * @return the contact photo or default photo.
     */
    private Bitmap retrievePhoto(Cursor cursor) {
        // -1 marks a null photo column, and a stored id of -1 would also select the default
        // thumbnail.
        long photoContactId = -1;
        if (!cursor.isNull(5)) {
            photoContactId = cursor.getLong(5);
        }
        return (photoContactId == -1) ? ContactPhotoTools.getDefaultPhotoManThumbnail(mContext) : ContactPhotoTools
                .getContactPhotoAsBitmapFromPhotoId(mContactAccess, photoContactId, null);
    }

}
