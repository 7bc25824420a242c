/*
 * Converts calendar events between the PIM Event model and vCalendar 1.0 text, adding
 * event-specific rules on top of BPimObjectEncoder. When encoding, it classifies the item as a
 * meeting, memo or birthday. It extends the item's field list with synthetic fields (untimed flag,
 * entry type, repeat rule, exception dates and a derived END), then renders dates, the alarm and
 * the repeat rule in get. When decoding, values arrive one field at a time through the set
 * overrides, so START, END, ALARM and the untimed flag are cached in instance fields and
 * reconciled in whatever order they come. Both encode and decode reset that cached state first, so
 * calls on one instance must not interleave.
 */
package com.dalvato.sync.client.engine.encoder.pim.event;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.utils.BUtils;

import java.util.Date;
import java.util.Enumeration;

/**
 * vCalendar encoder for events, handling untimed events, repeat rules and
 * exception dates.
 */
public class BEventObjectEncoder extends BPimObjectEncoder {

	/**
	 * Week-in-month bits: index week-1 for the "n+" weeks counted from the start and week+4 for
	 * the "n-" weeks counted from the end, e.g. "2-" gives index 6 and bit 0x40. These are the
	 * same bits getWeekInMonth turns back into text.
	 */
	private static final int[] WEEKS = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200 };

	/**
	 * END value received while decoding, kept so it can still be rewritten if the untimed flag
	 * arrives after it.
	 */
	private String mEnd;

	/**
	 * Attribute id of the END value, reused when setEndDateAccordingToUntimed writes the date
	 * again later.
	 */
	private int mEndAttributeId;

	/**
	 * UTC text of START. While encoding, get sets it and getRRule reads it for the yearly default
	 * month. While decoding, setDate sets it and setAlarm and the YM branch of setRRule read it.
	 */
	private String mStart;

	private int mStartAttributeId;

	/**
	 * Absolute alarm time from the decoded ALARM field, held until START is known so setAlarm can
	 * turn it into seconds before start.
	 */
	private String mAlarm;

	private int mAlarmAttributesId;

	private static final String TAG = "BEventObjectEncoder - ";

	/**
	 * Entry type of the current item. Encode takes it from getItemType; decode parses it from
	 * field 1103 and may change it in convertEntryType.
	 */
	private int mEntryType;

	/**
	 * Set by getFilledFields. When false, END is synthesized from START in get, and getAttributes
	 * and countValues report it with attributes 0 and one value.
	 */
	private boolean mHasEndDateFilled;

	private boolean mIsUntimedEvent;

	/**
	 * Compared ignoring case in setBoolean.
	 */
	private static final String UNTIMED_VALUE_TRUE = "TRUE";

	private static final String UNTIMED_VALUE_FALSE = "FALSE";

	/** @inheritance constructor */
	public BEventObjectEncoder(PIMList a_PimList) {
		// The header and footer strings frame the single VEVENT. The numeric arguments are handed
		// to the base constructor unchanged.
		super(a_PimList, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n", "END:VEVENT\r\nEND:VCALENDAR\r\n", 101, 201, 202, 200);
	}
	
	/** @inheritance getDbId */
	@Override
	protected String getDbId() {
		return DB_ID;
	}

	/**
	 * Intended to release potentially referenced objects IN ADDITION to
	 * super.encode
	 * 
	 * @inheritance encode
	 * @throws SyncException
	 */
	@Override
	public byte[] encode(PIMItem a_PimItem) throws SyncException {
		// _pimItem must be set before getItemType runs, because it classifies the item from this
		// field.
		_pimItem = a_PimItem;

		/* Initialization */
		mStart = null;
		mEnd = null;
		mAlarm = null;

		// Computed before super.encode, since get and getRRule branch on the entry type while the
		// item is being written.
		mEntryType = getItemType();
		byte[] data = super.encode(a_PimItem);
		// Cleared afterwards so this item's type and dates are not carried into the next encode or
		// decode on this instance.
		mEntryType = CLIENTENUM.DatabaseTypeId.EVENT_UNDEFINED; /* End */
		mStart = null;
		mEnd = null;
		return data;
	}
	
	/**
	 * Intended to release potentially referenced objects IN ADDITION to
	 * super.decode
	 * 
	 * @inheritance decode
	 * @throws SyncException
	 */
	@Override
	public int decode(boolean a_Update, byte[] a_Data, PIMItem a_PimItem) throws SyncException {
		/* Initialization */
		mStart = null;
		mEnd = null;
		mAlarm = null;
		// Decode starts with an undefined type that only field 1103 sets. The untimed flag is
		// reset so setDate does not truncate the next item's dates before that item's own flag
		// arrives.
		mEntryType = CLIENTENUM.DatabaseTypeId.EVENT_UNDEFINED;
		mIsUntimedEvent = false;
		int result = super.decode(a_Update, a_Data, a_PimItem);

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "decode - " + "Item type is " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));

		return result;
	}

	/** @inheritance get */
	@Override
	protected String get(int a_FieldType, int a_FieldId, int a_Index) throws SyncException {
		String result;

		if (a_FieldType == 3) {
			/* FIELD_DATE */
			if (a_FieldId == Event.START) {
				/* START */
				long startDate = getDate(Event.START, a_Index);

				// Birthdays and memos are all-day entries, so only the first eight characters of
				// the UTC text (the date part) are kept and T000000 is appended. Every other type
				// gets the full timestamp.
				switch (mEntryType) {
					case CLIENTENUM.DatabaseTypeId.EVENT_BIRTHDAY:
					case CLIENTENUM.DatabaseTypeId.EVENT_MEMO:
						result = BUtils.toUtc(new Date(startDate)).substring(0, 8) + "T000000";
					break;
					default:
						result = BUtils.toUtc(new Date(startDate));
					break;
				}
				// Kept so a yearly rule with neither day-in-year nor month can take its month from
				// START in getRRule.
				mStart = result;
			} else if (a_FieldId == Event.END) {
					// A birthday's END is always derived from START, ignoring any stored END: the
					// start day followed by T240000.
					if (mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_BIRTHDAY) {
					long startDate = getDate(Event.START, a_Index);
					result = BUtils.toUtc(new Date(startDate)).substring(0, 8) + "T240000";
				} else if (!mHasEndDateFilled) {
						// The item has no END of its own; getFilledFields appended the field, so
						// the value is copied from START. A memo ends at T240000 of the start day.
						long startDate = getDate(Event.START, a_Index);
						if (mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_MEMO) {
							result = (BUtils.toUtc(new Date(startDate)))
								.substring(0, 8) + "T240000";
						} else {
						result = (BUtils.toUtc(new Date(startDate)));
					}
					if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "get() - No end date filled. Get start date. Field " + a_FieldId + " result=" + result);
				} else {
					if (mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_MEMO) {
						// One millisecond is subtracted so an end exactly at midnight after the
						// last day maps back to that day. For example, day D+1 00:00:00.000
						// becomes D 23:59:59.999, encoded as D plus T240000. On decode, setDate
						// turns T240000 into T000000 and the untimed rule adds one day, giving D+1
						// 00:00 again.
						result = BUtils.toUtc(new Date(getDate(Event.END, a_Index) - 1));
						result = result.substring(0, 8) + "T240000";
					} else {
						result = BUtils.toUtc(new Date(getDate(Event.END, a_Index)));
					}
				}
			} else {
				// Any other date field is written as a full UTC timestamp.
				result = BUtils.toUtc(new Date(getDate(a_FieldId, a_Index)));
			}
		} else if (a_FieldId == Event.ALARM && _pimList.isSupportedField(Event.START)) {
			/* ALARM */
			long startDate = getDate(Event.START, a_Index);
			// ALARM is stored as seconds before START and written as an absolute time, e.g. 900
			// gives 15 minutes before the start. This branch applies only when the list supports
			// START.
			int alarmDelta = _pimItem.getInt(Event.ALARM, 0);
			result = BUtils.toUtc(new Date(startDate - (alarmDelta * 1000)));
		} else if (a_FieldId == 1100) {
			/* EVENT_REPEAT_RRULE */
			result = getRRule(_pimItem);
		} else if (a_FieldId == 1102) {
			/* EVENT_REPEAT_EXDATE */
			result = getExDate(_pimItem);
		} else if (a_FieldId == 1101) {
			/* EVENT_BESTMOBILE_UNTIMED */
			result = (mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_MEMO || mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_BIRTHDAY) ? UNTIMED_VALUE_TRUE : UNTIMED_VALUE_FALSE;
		} else if (a_FieldId == 1103) {
			/* DATA ENTRY_TYPE */
			result = CLIENTENUM.DatabaseTypeId.toString(mEntryType);
		} else if (a_FieldId == Event.LOCATION) {
			/* EVENT_LOCATION */
			result = super.get(a_FieldType, a_FieldId, a_Index);
		} else if (a_FieldId == Event.NOTE) {
			/* EVENT_NOTE */
			result = super.get(a_FieldType, a_FieldId, a_Index);
		} else {
			// LOCATION, NOTE and every remaining field use the base class lookup.
			result = super.get(a_FieldType, a_FieldId, a_Index);
		}

		return result;
	}

	/** @inheritance getItemType */
	@Override
	protected int getItemType() {
		// Meeting is the default for any item whose boolean field 1101 is false.
		int itemType = CLIENTENUM.DatabaseTypeId.EVENT_MEETING;

		if (_pimItem == null) {
			itemType = CLIENTENUM.DatabaseTypeId.EVENT_UNDEFINED;
		} else {
			/* Detect untimed event */
			if (_pimItem.getBoolean(1101, 0)) {
				/* Yearly repeat with an interval of 1 gets its own type */
				Event event = (Event)_pimItem;
				// An untimed item that repeats yearly with interval 1 is a birthday. Any other
				// repeat, or none, makes it a memo.
				RepeatRule rrule = event.getRepeat();
				if ((rrule != null) && (rrule.getInt(RepeatRule.FREQUENCY) == RepeatRule.YEARLY) && (rrule.getInt(RepeatRule.INTERVAL) == 1)) {
					itemType = CLIENTENUM.DatabaseTypeId.EVENT_BIRTHDAY;
				} else {
					itemType = CLIENTENUM.DatabaseTypeId.EVENT_MEMO;
				}
			}

			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getItemType() - ITEM TYPE: " + CLIENTENUM.DatabaseTypeId.toString(itemType));

		}
		return itemType;
	}

	/** @inheritance getRevisionId */
	@Override
	protected int getRevisionId() {
		return Event.REVISION;
	}
	
	/** @inheritance getFilledFields */
	@Override
	protected int[] getFilledFields() {
		/* Manages fields that could be in list but not in item */
		Event event = (Event) _pimItem;
		// Read up front because the repeat fields are added even when the item reports no fields
		// of its own.
		RepeatRule rrule = event.getRepeat();

		int[] result = _pimItem.getFields();
		// Reset on every call, so the flag always describes the last item passed through here.
		mHasEndDateFilled = false;
		int[] temp = result;
		if (temp != null) {
			/* +2 is for UNTIMED and ENTRY_TYPE */
			result = new int[temp.length + 2];
			int i;
			for (i = 0; i < temp.length; i++) {
				if (temp[i] == Event.END) {
					mHasEndDateFilled = true;
				}
				result[i] = temp[i];
			}
			// The two synthetic fields are appended whenever the item has fields; countValues
			// reports exactly one value for each.
			result[temp.length] = 1101;
			result[temp.length + 1] = 1103;

			/* Can we add END? If yes, will put START into END in get() */
			if (!mHasEndDateFilled && isSupported(Event.END, 0)) {
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getFilledFields adding field END if supported");
				// The array grows by one so the derived END is written even though the item does
				// not store it.
				temp = result;
				result = new int[temp.length+1];
				for (i=0; i<temp.length; i++) {
				result[i] = temp[i];
			}
				result[temp.length] = Event.END; 
			}
		}

		// Repeat fields come last. Example: 3 item fields without END (END supported) plus a rule
		// with exception dates gives 3 + 2 + 1 + 2 = 8 ids.
		if (rrule != null) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getFilledFields : getRepeat() returned something");
			Enumeration exdates = rrule.getExceptDates();

			if (exdates != null && exdates.hasMoreElements()) {
				/* Can be null */
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getFilledFields : getExceptDates() returned something");
			} else {
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getFilledFields : getExceptDates() returned nothing");
			}

			// The item reported no fields, so the list holds only the repeat fields.
			if (result == null) {
				if (exdates != null && exdates.hasMoreElements()) {
					result = new int[] {
						1100,
						1102
					};
				} else {
					result = new int[] {
						1100
					};
				}
			} else {
				temp = result;
				if (exdates != null && exdates.hasMoreElements()) {
					result = new int[temp.length + 2];
				} else {
					result = new int[temp.length + 1];
				}
				for (int i = 0; i < temp.length; i++) {
					result[i] = temp[i];
				}
				result[temp.length] = 1100;
				// The exception-date field is added only for a non-empty enumeration, matching
				// what countValues returns for 1102.
				if (result.length == (temp.length + 2)) {
					result[temp.length + 1] = 1102;
				}
			}
		} else {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getFilledFields : getRepeat() returned NULL");
		}

		return result;
	}

	/** @inheritance getFieldType */
	@Override
	protected int getFieldType(int a_FieldId) {
		// The synthetic ids get their types here: 1100, 1102 and 1103 are strings built by
		// getRRule, getExDate and the entry type name; 1101 gets type 6. Every other id goes to
		// the base class.
		return a_FieldId == 1100 ? PIMItem.STRING
			: a_FieldId == 1102 ? PIMItem.STRING
				: a_FieldId == 1101 ? 6
					: a_FieldId == 1103 ? PIMItem.STRING
						: super.getFieldType(a_FieldId);
	}

	/**
	 * Called from both setString(1103) and setBoolean(1101), so a meeting flagged as untimed
	 * becomes a memo whichever of the two fields arrives last. Birthdays and memos are left as
	 * they are.
	 */
	private void convertEntryType() {
		/* 
		 * A timed entry flagged as untimed becomes an untimed entry
		 */
		if (mIsUntimedEvent && mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_MEETING) {
			mEntryType = CLIENTENUM.DatabaseTypeId.EVENT_MEMO;
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "convertEntryType ENTRY_TYPE converted to: " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
		}
	}

	/** @inheritance setString */
	@Override
	protected void setString(int a_FieldId, int a_AttributesId, String a_Value) {
		// A null value for a repeat field is skipped, leaving the item's repeat rule untouched.
		if (a_FieldId == 1100) {
			/* EVENT_REPEAT_RRULE */
			if (a_Value != null) {
				setRRule(a_Value, _pimItem);
			}
		} else if (a_FieldId == 1102) {
			if (a_Value != null) {
				setExceptDates(a_Value, _pimItem);
			}
		} else if (a_FieldId == 1103) {
			/* ENTRY_TYPE */
			mEntryType = CLIENTENUM.DatabaseTypeId.parseInt(a_Value);
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setString ENTRY_TYPE (before conversion): " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
			// Conversion runs right after parsing, in case the untimed flag was already received.
			convertEntryType();
			// For a birthday, the value 1002 is written into integer field 1001 through the base
			// setInt.
			if (mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_BIRTHDAY) {
				super.setInt(1001, a_AttributesId, String.valueOf(1002));
			}
		} else {
			super.setString(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/** @inheritance setBoolean */
	@Override
	protected void setBoolean(int a_FieldId, int a_AttributesId, String a_Value) {
		if (a_FieldId == 1101) {
			// Any value other than TRUE in any case, including null, yields false.
			mIsUntimedEvent = UNTIMED_VALUE_TRUE.equalsIgnoreCase(a_Value);
			// START and END values received before the flag are rewritten now; values arriving
			// after it are adjusted in setDate.
			setStartDateAccordingToUntimed();
			setEndDateAccordingToUntimed();
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setBoolean UNTIMED: " + mIsUntimedEvent);
			convertEntryType();
			// The flag itself is still stored through the base class.
			super.setBoolean(1101, a_AttributesId, a_Value);
		} else{
			super.setBoolean(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/**
	 * Returns true only when it wrote START itself through super.setDate, so setDate skips its own
	 * default write.
	 */
	private boolean setStartDateAccordingToUntimed() {
		boolean result = false;

		/* Remove time if untimed event (just keep date) */
		if (mIsUntimedEvent && (mStart != null)) {
			// Drops the time of day and keeps the first eight characters, which requires mStart to
			// be at least eight characters long.
			mStart = mStart.substring(0, 8) + "T000000Z";
			super.setDate(Event.START, mStartAttributeId, mStart);
			result = true;
		}
		return result;
	}

	private boolean setEndDateAccordingToUntimed() {
		boolean result = false;

		if (mIsUntimedEvent && (mEnd != null)) {
			mEnd = mEnd.substring(0, 8) + "T000000Z"; // Insert time 000000Z
			// 24 * 60 * 60000 = 86,400,000 ms, so an untimed end on day D becomes D+1 T000000Z,
			// midnight after the last day.
			mEnd = dateToUTC(UTCToDate(mEnd).getTime() + 24 * 60 * 60000); // add 1 day
			super.setDate(Event.END, mEndAttributeId, mEnd);
			result = true;
		}
		return result;
	}

	/** @inheritance setInt */
	@Override
	protected void setInt(int a_FieldId, int a_AttributesId, String a_Value) {
		if (a_FieldId == Event.ALARM) {
			// A null or empty alarm is ignored, so no earlier alarm value is overwritten.
			if ((a_Value != null) && (a_Value.length() != 0)) {
				mAlarmAttributesId = a_AttributesId;
				mAlarm = a_Value;
				// If START has not been seen yet, the conversion waits until setDate receives
				// START.
				if (mStart != null) setAlarm(); // alarm computed against start
												// date
			}
		} else{
			super.setInt(a_FieldId, a_AttributesId, a_Value);
		}
	}

	/** @inheritance setDate */
	@Override
	protected void setDate(int a_FieldId, int a_AttributesId, String a_Value) {
		/*
		 * Dates are adjusted here only once the event is known to be untimed;
		 * otherwise the adjustment happens when the untimed flag arrives
		 */
		boolean alreadySet = false;
		if (a_FieldId == Event.START) {
			mStartAttributeId = a_AttributesId;
			mStart = a_Value;

			// The alarm offset is computed against START as received, before the untimed
			// truncation on the next line.
			if (mAlarm != null) setAlarm(); // alarm computed against start date
			alreadySet = setStartDateAccordingToUntimed();
		} else if (a_FieldId == Event.END) {
			if (a_Value != null) {
				// A T240000 end-of-day is rewritten to T000000 of the same date, with or without
				// the trailing Z. The untimed adjustment then moves it to the following midnight.
				if (a_Value.endsWith("240000Z")) {
					a_Value = a_Value.substring(0, 8) + "T000000Z";
				} else if (a_Value.endsWith("240000")) {
					a_Value = a_Value.substring(0, 8) + "T000000";
				}
			}
			mEnd = a_Value;

			mEndAttributeId = a_AttributesId;
			// For an untimed event the END write happens inside this call; otherwise the default
			// write below stores the value.
			alreadySet = setEndDateAccordingToUntimed();

		}
		if (!alreadySet) {
			super.setDate(a_FieldId, a_AttributesId, a_Value);
		}
	}

	private void setAlarm() {
		int alarmDelta;

		try {
			// Any exception, such as an unparseable or null date string, is caught and logged, and
			// no ALARM value is stored.
			long startDate = UTCToDate(mStart).getTime();
			long alarmDate = UTCToDate(mAlarm).getTime();
			// The offset in seconds is positive when the alarm precedes the start, e.g. start
			// 10:00 and alarm 09:45 give 900.
			alarmDelta = (int) ((startDate - alarmDate) / 1000); // Beware of
																	// int
																	// overflow
			super.setInt(Event.ALARM, mAlarmAttributesId, String.valueOf(alarmDelta));

			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setAlarm Integer field 100/" + getFieldName(100) + ", " + mAlarmAttributesId + "/"
					+ getAttributesName(100, mAlarmAttributesId) + " set to: " + alarmDelta);

		} catch (Exception e) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setAlarm SET fails..", e);
		}
	}

	/** @inheritance getAttributes */
	@Override
	protected int getAttributes(int a_FieldId, int a_Pos) {
		// Synthetic fields and a synthesized END have no attributes on the item, so 0 is reported
		// for them.
		return a_FieldId == 1100 ? 0
			: a_FieldId == 1102 ? 0
				: a_FieldId == 1101 ? 0
					: a_FieldId == 1103 ? 0
						: a_FieldId == Event.END && !mHasEndDateFilled ? 0
							: _pimItem.getAttributes(a_FieldId, a_Pos);
	}

	/** @inheritance countValues */
	@Override
	protected int countValues(int a_FieldId) {
		int result;

		if (a_FieldId == 1100) {
			// The whole rule is written as one value.
			result = ((Event) _pimItem).getRepeat() == null ? 0 : 1;
		} else if (a_FieldId == 1102) {
			if (((Event) _pimItem).getRepeat() == null) {
				result = 0;
			} else {
				// getExDate packs all exception dates into one ';'-joined value, so the count is
				// only ever 0 or 1.
				Enumeration exdates = ((Event) _pimItem).getRepeat().getExceptDates();
				result = exdates == null || !exdates.hasMoreElements() ? 0
					: 1;
			}
		} else if (a_FieldId == 1101) {
			result = 1;
		} else if (a_FieldId == 1103) {
			result = 1;
		} else if (a_FieldId == Event.END && !mHasEndDateFilled) {
			result = 1;
		} else {
			result = _pimItem.countValues(a_FieldId);
		}

		return result;
	}

	/** @inheritance removeField */
	@Override
	protected void removeField(int a_FieldId) {
		// Clearing the rule also drops its exception dates, which belong to it. Removal requests
		// for 1102, 1101 and 1103 are ignored.
		if (a_FieldId == 1100) {
			// EVENT_REPEAT_RRULE
			((Event) _pimItem).setRepeat(null);
		} else if (a_FieldId == 1102) {
			/* no-removal */
		} else if (a_FieldId == 1101) {
			/* no-removal */
		} else if (a_FieldId == 1103) {
			/* no-removal */
		} else{
			super.removeField(a_FieldId);
		}
	}

	/**
	 * Joins each exception date, as UTC text, with ';'. Returns null when there is no rule or no
	 * exception date.
	 */
	public String getExDate(PIMItem a_Item) {
		StringBuffer result = null;
		RepeatRule rrule = ((Event) a_Item).getRepeat();
		String str;
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getExDate");
		if (rrule == null) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getExDate return NULL, rrule=NULL");
			return null;
		}

		Enumeration exdates = rrule.getExceptDates();

		if (exdates != null) {
			while (exdates.hasMoreElements()) {
				if (result == null) {
					// The buffer is created lazily, so an empty enumeration yields null rather
					// than an empty string.
					result = new StringBuffer(10);
				} else {
					result.append(';');
				}

				/* KEEP IN UTC */
				result.append(BUtils.toUtc((Date) exdates.nextElement()));
			}
		}

		if (result != null) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getExDate, string result=" + result);
			str = result.toString();
		} else {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getExDate, string result=null");
			str = null;
		}
		return str;
	}

	/**
	 * Builds the vCalendar 1.0 RRULE value, without exception dates.
	 * 
	 * @param a_Item
	 * @return the rule, or null if the item does not repeat
	 */
	public String getRRule(PIMItem a_Item) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getRRule");
		String result;
		RepeatRule rrule = ((Event) a_Item).getRepeat();

		if (rrule == null) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getRRule return NULL, rrule=NULL");
			return null;
		}

		// A rule with no fields set produces no RRULE value at all.
		int[] fields = rrule.getFields();
		if ((fields == null) || (fields.length < 1)) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getRRule return NULL, fields == null || fields.length < 1");
			return null;

		}
		// Folds every field id into fields[0] to form a bit mask, overwriting element 0 of the
		// array that getFields returned. This relies on each id being a distinct bit.
		for (int i = 1; i < fields.length; i++) {
			fields[0] |= fields[i];
		}

		int frequency;
		// Despite its name, this variable holds the rule's INTERVAL, which defaults to 1 when
		// unset.
		if ((fields[0] & RepeatRule.INTERVAL) == 0) {
			frequency = 1; // by default
		} else {
			frequency = rrule.getInt(RepeatRule.INTERVAL);
		}
		switch (rrule.getInt(RepeatRule.FREQUENCY)) {
			case RepeatRule.DAILY :
				result = "D" + frequency + " ";
			break;
			case RepeatRule.WEEKLY :
				result = "W" + frequency + " ";
				// Weekly example: interval 2 with Monday and Wednesday bits gives "W2 MO WE ".
				if ((fields[0] & RepeatRule.DAY_IN_WEEK) != 0) {
					result += getDayInWeek(rrule.getInt(RepeatRule.DAY_IN_WEEK));
				}
			break;
			case RepeatRule.MONTHLY :
				// DAY_IN_MONTH takes precedence over week plus day, e.g. "MD1 15 " versus "MP1 1+
				// TU ". With neither set, only "MD<n> " is written.
				if ((fields[0] & RepeatRule.DAY_IN_MONTH) != 0) {
					result = "MD" + frequency + " " + rrule.getInt(RepeatRule.DAY_IN_MONTH) + " ";
				} else if (((fields[0] & RepeatRule.WEEK_IN_MONTH) != 0)
						&& ((fields[0] & RepeatRule.DAY_IN_WEEK) != 0)) {
							result = "MP" + frequency + " ";
							result += getWeekInMonth(rrule.getInt(RepeatRule.WEEK_IN_MONTH));
					result += getDayInWeek(rrule.getInt(RepeatRule.DAY_IN_WEEK));
				} else {
					result = "MD" + frequency + " "; // Default value
				}
			break;
			case RepeatRule.YEARLY :
				// Yearly order of choice: DAY_IN_YEAR, then MONTH_IN_YEAR, then the month of
				// START.
				if ((fields[0] & RepeatRule.DAY_IN_YEAR) != 0) {
					result = "YD" + frequency + " " + rrule.getInt(RepeatRule.DAY_IN_YEAR) + " ";
				} else if ((fields[0] & RepeatRule.MONTH_IN_YEAR) != 0) {
					result = "YM" + frequency + " ";
					result += getMonthInYear(rrule.getInt(RepeatRule.MONTH_IN_YEAR));
				} else {
					result = "YM" + frequency + " ";

					// Default value is START
					if (mStart != null) {
						// Characters 4 to 6 of mStart are taken as the month, and a leading zero
						// is dropped, so "07" becomes "7". mStart is null unless get has already
						// handled START during this encode.
						String temp = mStart.substring(4, 6);
						if (temp.charAt(0) == '0') {
							temp = temp.substring(1);
						}
						result += temp + " ";
					}
				}
			break;
			// An unknown frequency makes the whole rule null.
			default :
				if (AppConfig.DEBUG)
					Log.d("PHONEBOOK", TAG + "getRRule return NULL : rrule.getInt(RepeatRule.FREQUENCY) is undefined");
				return null;
		}

		// A birthday always ends with "#0" whatever its count or end date. Otherwise the order is
		// count, then end date, then "#0", e.g. "W2 MO WE #10".
		if (mEntryType == CLIENTENUM.DatabaseTypeId.EVENT_BIRTHDAY) {
			result += "#0";
		} else if ((fields[0] & RepeatRule.COUNT) != 0) {
			result += "#" + rrule.getInt(RepeatRule.COUNT);
		} else if ((fields[0] & RepeatRule.END) != 0) {
			// The end date follows the last space directly; setRRule recognizes it by its 15 or 16
			// character length.
			result += BUtils.dateToUTC(rrule.getDate(RepeatRule.END));
		} else {
			result += "#0";
		}

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "getRRule, rrule object=not null, string result=" + result);
		return result;
	}

	/**
	 * @param a_Days
	 * @return
	 */
	private String getDayInWeek(int a_Days) {
		// Turns the day bits into two-letter codes in a fixed order, MO to SA and then SU, each
		// followed by a space. These are the bits setDayInWeek produces, e.g. 0xA000 gives "MO WE
		// ".
		String result = "";

		if ((a_Days & 0x8000) != 0) {
			result += "MO ";
		}
		if ((a_Days & 0x4000) != 0) {
			result += "TU ";
		}
		if ((a_Days & 0x2000) != 0) {
			result += "WE ";
		}
		if ((a_Days & 0x1000) != 0) {
			result += "TH ";
		}
		if ((a_Days & 0x800) != 0) {
			result += "FR ";
		}
		if ((a_Days & 0x400) != 0) {
			result += "SA ";
		}
		if ((a_Days & 0x10000) != 0) {
			result += "SU ";
		}

		return result;
	}

	/**
	 * @param a_Weeks
	 * @return
	 */
	private String getWeekInMonth(int a_Weeks) {
		// Inverse of setWeekInMonth and WEEKS, e.g. 0x21 gives "1+ 1- ".
		String result = "";

		if ((a_Weeks & 0x01) != 0) {
			result += "1+ ";
		}
		if ((a_Weeks & 0x02) != 0) {
			result += "2+ ";
		}
		if ((a_Weeks & 0x04) != 0) {
			result += "3+ ";
		}
		if ((a_Weeks & 0x08) != 0) {
			result += "4+ ";
		}
		if ((a_Weeks & 0x10) != 0) {
			result += "5+ ";
		}
		if ((a_Weeks & 0x20) != 0) {
			result += "1- ";
		}
		if ((a_Weeks & 0x40) != 0) {
			result += "2- ";
		}
		if ((a_Weeks & 0x80) != 0) {
			result += "3- ";
		}
		if ((a_Weeks & 0x100) != 0) {
			result += "4- ";
		}
		if ((a_Weeks & 0x200) != 0) {
			result += "5- ";
		}

		return result;
	}

	/**
	 * @param a_Monthes
	 * @return
	 */
	private String getMonthInYear(int a_Monthes) {
		// Month m is bit 0x20000 << (m-1), the same mapping setMonthInYear uses, e.g. 0x80000
		// gives "3 ".
		String result = "";

		if ((a_Monthes & 0x20000) != 0) {
			result += "1 ";
		}
		if ((a_Monthes & 0x40000) != 0) {
			result += "2 ";
		}
		if ((a_Monthes & 0x80000) != 0) {
			result += "3 ";
		}
		if ((a_Monthes & 0x100000) != 0) {
			result += "4 ";
		}
		if ((a_Monthes & 0x200000) != 0) {
			result += "5 ";
		}
		if ((a_Monthes & 0x400000) != 0) {
			result += "6 ";
		}
		if ((a_Monthes & 0x800000) != 0) {
			result += "7 ";
		}
		if ((a_Monthes & 0x1000000) != 0) {
			result += "8 ";
		}
		if ((a_Monthes & 0x2000000) != 0) {
			result += "9 ";
		}
		if ((a_Monthes & 0x4000000) != 0) {
			result += "10 ";
		}
		if ((a_Monthes & 0x8000000) != 0) {
			result += "11 ";
		}
		if ((a_Monthes & 0x10000000) != 0) {
			result += "12 ";
		}

		return result;
	}

	/**
	 * Parses a vCalendar 1.0 RRULE value, without exception dates, into the
	 * item's repeat rule.
	 * 
	 * @param a_RRule
	 * @param a_Item
	 */
	protected void setRRule(String a_RRule, PIMItem a_Item) {
		int start; // position of the first space
		int end; // position of the last space

		String endDate = null;
		int count = -1;

		char[] chars = a_RRule.toCharArray();

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "setRRule(" + a_RRule + ")");

		// Find position of first and last space
		for (start = 0; start < chars.length && chars[start] != ' '; start++) {
			;
		}
		// The backward search stops at start, so a rule containing a single space ends with start
		// == end.
		for (end = chars.length - 1; end > start && chars[end] != ' '; end--) {
			;
		}

		// Rejected cases: no space at all; fewer than two characters before the first space; fewer
		// than two after the last space; a single space unless the rule is daily, as in "D1 #5".
		if (start == chars.length || start < 2 || end > chars.length - 3 || (start == end && chars[0] != 'D')) {
			// Malformed Rule
			return;
		}

		// After '#' only digits are allowed. "#0" yields count 0, which setFields treats like no
		// count. Otherwise the tail must be 15 or 16 characters long and is kept as the end date.
		if (chars[end + 1] == '#') {
			// The RRule-Items end-date is defined by a count after # at end
			// of string
			count = 0;
			for (int i = end + 2; i < chars.length; i++) {
				if (chars[i] < '0' || chars[i] > '9') {
					// Parse error in number
					return;
				}
				count *= 10;
				count += chars[i] - '0';
			}
		} else if (end == chars.length - 17 || end == chars.length - 16) {
			// the RRule-Items end-date is defined by a UTC/GMT-Datetime at end
			// of string
			endDate = a_RRule.substring(end + 1);
		} else {
			// Malformed Rule
			return;
		}

		// The interval is the single character before the first space, which must be a digit from
		// 1 to 9. Together with the start checks below, multi-digit intervals are rejected.
		if (chars[start - 1] < '1' || chars[start - 1] > '9') {
			// malformed Rule
			return;
		}

		int frequency = chars[start - 1] - '0';
		// The existing rule is reused, so exception dates already added by setExceptDates are
		// kept.
		RepeatRule rrule = ((Event) a_Item).getRepeat();

		if (rrule == null) {
			rrule = new RepeatRule();
		}

		// Every rejection below returns before setRepeat, so the item is not given a newly built
		// rule.
		switch (chars[0]) {
			case 'D' :
				if (start == 2) {
					// (Each) Day
					setFields(RepeatRule.DAILY, frequency, count, endDate, rrule);
					break;
				}
				// Forbidden position of space
				return;
			case 'M' :
				if (start == 3) {
					// Example "MD1 15 #0": the day digits start at index 4 and run up to the last
					// space at index 6.
					if (chars[1] == 'D') {
						// In (the) n-th Day of the Month
						if ((start = setDayInMonth(chars, 4, end, rrule)) == -1) {
							return;
						}
					} else if (chars[1] == 'P') {
						// In (the) etc. Day(s) of the n-th Week of the Month
						if ((start = setWeekInMonth(chars, 4, end, rrule)) != -1) {
							if ((start = setDayInWeek(chars, start, end, rrule)) == -1) {
								return;
							}
						} else {
							return;
						}
					} else {
						return;
					}
					setFields(RepeatRule.MONTHLY, frequency, count, endDate, rrule);
					break;
				}
				return;
			case 'W' :
				if (start == 2) {
					// In (the) etc. Day(s) of (each) Week
					if ((start = setDayInWeek(chars, 3, end, rrule)) == -1) {
						return;
					}
					setFields(RepeatRule.WEEKLY, frequency, count, endDate, rrule);
					break;
				}
				return;
			case 'Y' :
				if (start == 3) {
					if (chars[1] == 'D') {
						// In (the) n-th Day of the Year
						if ((start = setDayInYear(chars, 4, end, rrule)) == -1) {
							return;
						}
					} else if (chars[1] == 'M') {
						// In (the) n-th Month of the Year
						start = setMonthInYear(chars, 4, end, rrule);
						// Keep the start date's day as DAY_IN_MONTH
						if (mStart != null) {
							// Characters 6 to 8 of mStart (START's day) become DAY_IN_MONTH. This
							// only happens when setDate(START) ran before the rule arrived.
							rrule.setInt(RepeatRule.DAY_IN_MONTH, Integer.parseInt(mStart.substring(6, 8)));
						}
						if (start == -1) {
							return;
						}
					} else {
						return;
					}
					setFields(RepeatRule.YEARLY, frequency, count, endDate, rrule);
					break;
				}
				return;
			default :
				// Unknown rule type: the rule is stored unchanged
				break;
		}
		((Event) a_Item).setRepeat(rrule);
	}

	/**
	 * Adds the ';' separated exception dates to the item's repeat rule.
	 * 
	 * @param a_ExceptDates
	 * @param a_Item
	 */
	private void setExceptDates(String a_ExceptDates, PIMItem a_Item) {
		// If the item has no rule yet, a new one is created; setRRule later reuses it.
		RepeatRule rrule = ((Event) a_Item).getRepeat();
		String[] dates = BUtils.split(a_ExceptDates, ';', true);

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "setExceptDates(" + a_ExceptDates + ")");

		if (rrule == null) {
			rrule = new RepeatRule();
		}

		for (int i = 0; i < dates.length; i++) {
			// Each ';'-separated piece is converted by UTCToDate and stored in milliseconds.
			rrule.addExceptDate(UTCToDate(dates[i]).getTime());
		}
		((Event) a_Item).setRepeat(rrule);
	}

	/**
	 * 
	 * @param a_Frequency
	 * @param a_Interval
	 * @param a_Count
	 * @param a_EndDate
	 * @param a_RepeatRule
	 */
	private void setFields(int a_Frequency, int a_Interval, int a_Count,
			String a_EndDate, RepeatRule a_RepeatRule) {

		// Any exception is caught and logged, and the fields set before the failure stay set.
		try {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "setFields(" + a_Frequency + "," + a_Interval + "," + a_Count + "," + a_EndDate + ")");

			a_RepeatRule.setInt(RepeatRule.FREQUENCY, a_Frequency);

			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setFields -->" +
			"\n\t\tEnd-Date: " + a_EndDate +
			"\n\t\tFrequency: " + (a_Frequency) +
			"\n\t\tInterval: " + (a_Interval) +
			"\n\t\tCount: " + (a_Count) +
			"\n\t\tRepeatRule.INTERVAL: 128" + 
			"\n\t\tRepeatRule.COUNT: 32" +
			"\n\t\tRepeatRule.END: 64" +
			"\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.END): 64" +
			"\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.COUNT): 32" +
			"\n\t\t(a_SupportedRepeatRuleMask & RepeatRule.INTERVAL): 128");

			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "setFields RepeatRule.FREQUENCY set to " + a_Frequency);

			a_RepeatRule.setInt(RepeatRule.INTERVAL, a_Interval);

			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "setFields RepeatRule.INTERVAL set to " + a_Interval);

			// A positive count wins. For -1 (no '#') or 0 ("#0"), END is set only when an end date
			// was parsed; otherwise neither COUNT nor END is set.
			if (a_Count > 0) {
				a_RepeatRule.setInt(RepeatRule.COUNT, a_Count);

				if (AppConfig.DEBUG)
					Log.d("PHONEBOOK", TAG + "setFields RepeatRule.COUNT set to " + a_Count);
			} else if (a_EndDate != null) {
				a_RepeatRule.setDate(RepeatRule.END, (BUtils.UTCToDate(a_EndDate)).getTime());

				if (AppConfig.DEBUG)
					Log.d("PHONEBOOK", TAG + 
								"setFields RepeatRule.END set to "
								+ a_EndDate);
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "setFields --> :" + e);
		}
	}

	/**
	 * 
	 * @param a_Chars
	 * @param a_Start
	 * @param a_End
	 * @param a_RRule
	 * @return position where parsing stopped, -1 if no day was parsed
	 */
	private int setDayInWeek(char[] a_Chars, int a_Start, int a_End,
			RepeatRule a_RRule) {
		// Reads three-character tokens (two letters and a space) from a_Start up to the last
		// space, ORing in one bit per known day.
		int days = 0;

		while (a_Start < a_End) {
			// A token not followed by a space fails the whole parse with -1.
			if (a_Chars[a_Start + 2] != ' ') {
				return -1;
			}

			if (a_Chars[a_Start] == 'M' && a_Chars[a_Start + 1] == 'O') {
				days |= 0x8000;
			} else if (a_Chars[a_Start] == 'T' && a_Chars[a_Start + 1] == 'U') {
				days |= 0x4000;
			} else if (a_Chars[a_Start] == 'W' && a_Chars[a_Start + 1] == 'E') {
				days |= 0x2000;
			} else if (a_Chars[a_Start] == 'T' && a_Chars[a_Start + 1] == 'H') {
				days |= 0x1000;
			} else if (a_Chars[a_Start] == 'F' && a_Chars[a_Start + 1] == 'R') {
				days |= 0x800;
			} else if (a_Chars[a_Start] == 'S' && a_Chars[a_Start + 1] == 'A') {
				days |= 0x400;
			} else if (a_Chars[a_Start] == 'S' && a_Chars[a_Start + 1] == 'U') {
				days |= 0x10000;
			} else {
				// Unknown weekday string: stop here
				break;
			}
			// Moves to the next token: two letters plus the space.
			a_Start += 3;
		}

		if (days != 0) {
			a_RRule.setInt(RepeatRule.DAY_IN_WEEK, days);
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "setDayInWeek /RepeatRule.DAY_IN_WEEK set to " + days);
		} else {
			// No day was recognized, so -1 tells the caller to reject the rule.
			a_Start = -1;
		}

		return a_Start;
	}

	/**
	 * 
	 * @param a_Chars
	 * @param a_Start
	 * @param a_End
	 * @param a_RrRule
	 * @return a_End, or -1 on invalid day
	 */
	private int setDayInMonth(char[] a_Chars, int a_Start, int a_End,
			RepeatRule a_RrRule) {
		// toInt returns 0 for non-digits or too long a span, and the range check below rejects 0.
		int day = toInt(a_Chars, a_Start, a_End, 2);

		if (day < 1 || day > 31) {
			// malformed day-string/invalid day
			return -1;
		}

		a_RrRule.setInt(RepeatRule.DAY_IN_MONTH, day);
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "setDayInMonth RepeatRule.DAY_IN_MONTH set to " + day);

		// Returns a_End, leaving the caller's position at the last space.
		return a_End;
	}

	/**
	 * 
	 * @param a_Chars
	 * @param a_Start
	 * @param a_End
	 * @param a_RRule
	 * @return position where parsing stopped, -1 if no week was parsed
	 */
	private int setWeekInMonth(char[] a_Chars, int a_Start, int a_End,
			RepeatRule a_RRule) {
		int weeks = 0;
		int weekOfMonth;

		while (a_Start < a_End) {
			boolean last;

			// Tokens are a digit, a sign and a space, e.g. "1+ ".
			if (a_Chars[a_Start + 2] != ' ') {
				// unparseable string
				return -1;
			} else if (a_Chars[a_Start + 1] == '+') {
				last = false;
			} else if (a_Chars[a_Start + 1] == '-') {
				last = true;
			} else {
				// not a week: stop here
				break;
			}

			// A digit outside 1 to 5 ends the loop, keeping the weeks already parsed.
			if (a_Chars[a_Start] < '1' || a_Chars[a_Start] > '5') {
				break;
			} else {
				// Example: "2-" gives 1 + 5 = 6, which selects bit 0x40.
				weekOfMonth = a_Chars[a_Start] - '1';
				if (last) {
					weekOfMonth += 5;
				}
				weeks |= WEEKS[weekOfMonth];
			}
			a_Start += 3;
		}

		if (weeks != 0) {
			a_RRule.setInt(RepeatRule.WEEK_IN_MONTH, weeks);
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "setWeekInMonth RepeatRule.WEEK_IN_MONTH set to " + weeks);
		} else {
			a_Start = -1;
		}

		return a_Start;
	}

	/**
	 * 
	 * @param a_Chars
	 * @param a_Start
	 * @param a_End
	 * @param a_RrRule
	 * @return a_End, or -1 on invalid day
	 */
	private int setDayInYear(char[] a_Chars, int a_Start, int a_End,
			RepeatRule a_RrRule) {
		// Accepts up to three digits, for days 1 to 366.
		int day = toInt(a_Chars, a_Start, a_End, 3);

		if (day < 1 || day > 366) {
			// unparseable string
			return -1;
		}

		a_RrRule.setInt(RepeatRule.DAY_IN_YEAR, day);
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "setDayInYear RepeatRule.DAY_IN_YEAR set to " + day);

		return a_End;
	}

	/**
	 * 
	 * @param a_Chars
	 * @param a_Start
	 * @param a_End
	 * @return -1 on unparseable string
	 */
	private int setMonthInYear(char[] a_Chars, int a_Start, int a_End,
			RepeatRule a_RRule) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "setMonthInYear(a_Chars," + a_Start + "," + a_End + ",a_RRule)");

		int months = -1;
		int month = toInt(a_Chars, a_Start, a_End, 2);

		if (month < 1 || month > 12) {
			// unparseable string
			return -1;
		} else {
			// Each month maps to bit 0x20000 << (month-1), e.g. 3 gives 0x80000.
			switch (month) {
				case 1 :
					months = 0x20000;
				break;
				case 2 :
					months = 0x40000;
				break;
				case 3 :
					months = 0x80000;
				break;
				case 4 :
					months = 0x100000;
				break;
				case 5 :
					months = 0x200000;
				break;
				case 6 :
					months = 0x400000;
				break;
				case 7 :
					months = 0x800000;
				break;
				case 8 :
					months = 0x1000000;
				break;
				case 9 :
					months = 0x2000000;
				break;
				case 10 :
					months = 0x4000000;
				break;
				case 11 :
					months = 0x8000000;
				break;
				case 12 :
					months = 0x10000000;
				break;
				default :
			}

			a_RRule.setInt(RepeatRule.MONTH_IN_YEAR, months);
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "setMonthInYear RepeatRule.MONTH_IN_YEAR set to " + months);
		}
		return a_End;
	}

	/**
	 * Parses a_Chars from a_Start to a_End-1 as a decimal number, but only when the span is at
	 * most a_MaxDigit + 1 characters long. It returns 0 for a longer span, an empty span or any
	 * non-digit, so callers' range checks reject such input. For example, "15" gives 15.
	 */
	private int toInt(char[] a_Chars, int a_Start, int a_End, int a_MaxDigit) {
		int result = 0;

		if (a_End <= a_Start + a_MaxDigit + 1) {
			while (a_Start < a_End) {
				if (a_Chars[a_Start] < '0' || a_Chars[a_Start] > '9') {
					return 0;
				}
				result *= 10;
				result += a_Chars[a_Start++] - '0';
			}
		}

		return result;
	}
	
	/**
	 * The database id returned by getDbId.
	 */
	private static final String DB_ID = "eventinfos";
}
