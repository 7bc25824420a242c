/*
 * Base value for a contact's PEP data, holding a profile id and a publish time in epoch
 * milliseconds, plus the date helpers that the PEP items and parsers share. millisToUtc writes
 * compact UTC stamps such as 20011022T123250Z. utcToMillis reads those back, and also dashed ISO
 * 8601 forms, by delegating to getDateFromISO8601, which chooses a SimpleDateFormat pattern from
 * the shape of the string. An absent or unreadable date is stored as 0, and the item toXML methods
 * treat 0 as no date.
 */
package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IPEPItem;
import com.dalvato.presence.xmpp.XMPPManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OnItem implements IPEPItem {

	/**
	 * GMT is used so that the formatted time matches the literal Z suffix that millisToUtc
	 * appends.
	 */
	public static final TimeZone _TZ_GMT = TimeZone.getTimeZone("GMT");
	private String profileId;
	
	/**
	 * Date of the last time this event was published.
	 */
	private long date;
	
	/**
	 * Constructor
	 * @param date 
	 * @param profileId 
	 */
	public OnItem(String profileId, long date) {
		this.profileId = profileId;
		this.date = date;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.presence.IPEPItem#getDate()
	 */
	public long getDate() {
		return date;
	}

	/* 
	 * @see com.dalvato.presence.IPEPItem#getProfileId()
	 */
	public String getProfileId() {
		return profileId;
	}

	
	/**
	 * Date utility: to get date in "YYYYMMDD'T'HHmmss'Z'" format
	 * @param time the time in milliseconds.
	 * @return the date in format "YYYYMMDD'T'HHmmss'Z'"
	 */
	public static String millisToUtc(long time) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; for
		// example, time 0 formats as 19700101T000000Z.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf.setTimeZone(_TZ_GMT);
		return sdf.format(new Date(time));
	}

	/**
	 * Returns 0 for null and also when parsing fails: the ParseException is logged and not
	 * rethrown, so callers never see it.
	 */
	public static long utcToMillis(String date) {
		long dateTS = 0;
		if (date == null) {
			// No date
			dateTS = 0;
		} else {
			Date parseDate = null;
			try {
				parseDate = getDateFromISO8601(date);
			} catch (ParseException e) {
				XMPPManager.loge("OnItem", "Error while parsing date+" + date, e);
			}
			dateTS = parseDate == null ? 0 : parseDate.getTime();
		}
		return dateTS;
	}

	/**
	 * Classifies the input by where 'T' and 'Z' fall and by the length of the time part, then
	 * picks a matching pattern. It strips dashes and colons from both the pattern and the input
	 * before a strict parse.
	 */
	public static Date getDateFromISO8601(String date) throws ParseException {
		Date dateFinal=null;
		String dateyearf ="yyyy";
		String dateyearmonthf ="yyyy-MM";
		String datef ="yyyy-MM-dd";
		String dateTf ="yyyy-MM-dd'T'";
		String dateTZf ="yyyy-MM-dd'TZ'";
		String bothf ="yyyy-MM-dd'T'HH:mm'Z'";
		String bothzonef="yyyy-MM-dd'T'HH:mmZ";
		String bothsecondsZf ="yyyy-MM-dd'T'HH:mm:ss'Z'";
		String bothsecondszonef ="yyyy-MM-dd'T'HH:mm:ssZ";
		String timeZf ="'T'HH:mm'Z'";
		String timezonef="'T'HH:mmZ";
		String timesecondsZf ="'T'HH:mm:ss'Z'";
		String timesecondszonef ="'T'HH:mm:ssZ";
		
		String finaldate="";
		String finalform="";
		int offset=0;
		int timeindex=-1;
		// With no T the input is a date only, with T at index 0 it is a time only, and otherwise
		// it is a date followed by a time.
		timeindex=date.indexOf('T'); 
		// For example, "2001" maps to yyyy, "2001-10" to yyyy-MM and "2001-10-22" to yyyy-MM-dd;
		// any other length throws, with the length as the error offset.
		if (timeindex== -1) {		
			if (date.length()==4){
				finalform = dateyearf;
			}else if (date.length()==7){
				finalform = dateyearmonthf;
			} else if (date.length()==10){
				finalform = datef;
			} else {
				throw new ParseException("Malformed ISO 8601 date representation. lengths:", date.length());
			}
		} else {//timeindex !=-1
			// offset is always 0 here, so timedate is everything after the first T.
			String timedate = date.substring(timeindex+offset+1);
			int indexcharzeta = timedate.indexOf('Z');
			String datetime;
			if (indexcharzeta==-1){
				//no Z
				int indexplus = timedate.indexOf('+');
				// The search runs on the time part only, so the dashes in the date do not count as
				// a minus offset.
				int indexless = timedate.indexOf('-');
				if (indexplus != -1){
					datetime=timedate.substring(0,indexplus);
				} else if (indexless != -1){
					datetime=timedate.substring(0,indexless);
				} else {
					throw new ParseException("Malformed ISO 8601 date representation.", date.length());
				}
			}else {
				//Z
				datetime=timedate.substring(0,indexcharzeta);
			}
			// A time-only input such as "T12:32Z" gives datetime "12:32", which is 5 characters
			// and maps to 'T'HH:mm'Z'; 8 characters add seconds. Compact times without colons are
			// not accepted in this branch.
			if (timeindex==0) { 
				if (indexcharzeta==-1) {//no Z
					if (datetime.length()==5){
						finalform = timezonef;
					} else if (datetime.length()==8){
						finalform = timesecondszonef;
					} else {
						throw new ParseException("Malformed ISO 8601 date representation.", date.length());					
					}			
				} else {//Z
					if (datetime.length()==5){
						finalform = timeZf;
					} else if (datetime.length()==8){
						finalform = timesecondsZf;
					} else {
						throw new ParseException("Malformed ISO 8601 date representation.", date.length());						
					}
				}
			} else if (indexcharzeta==-1) { //no Z
				
				if (timedate.length()==0){
					finalform = dateTf;
				} else if (datetime.length()==5) {
					// For example, "12:32+0200" leaves the 5 characters "12:32" and maps to
					// HH:mmZ, while "12:32:50+0200" leaves 8 and adds seconds.
					finalform = bothzonef;
				} else if (datetime.length()==8){
					finalform = bothsecondszonef;
				} else {
					throw new ParseException("Malformed ISO 8601 date representation.", date.length());					
				}
	
			}else {// Z
				// After a date, a Z-zoned time part must be 0, 4 or 6 characters without colons,
				// e.g. 20011022T123250Z as written by millisToUtc, or 5 or 8 characters with them.
				if (datetime.length()==0){
					finalform = dateTZf;
				}  else if (datetime.length()==4 || datetime.length()==5){
					finalform = bothf;
				} else if (datetime.length()==6 || datetime.length()==8){
					finalform = bothsecondsZf;
				} else {
					throw new ParseException("Malformed ISO 8601 date representation.", date.length());					
				}		
			}				
		}

		// Stripping both sides lets one pattern cover the dashed and the compact spelling. Trace
		// "2001-10-22T12:32:50Z": datetime is "12:32:50" (8 characters), the pattern becomes
		// yyyyMMdd'T'HHmmss'Z' and the input becomes 20011022T123250Z.
		finalform=finalform.replaceAll("-", "");
		finalform=finalform.replaceAll(":", "");
		finaldate=date.replaceAll("-", "");
		finaldate=finaldate.replaceAll(":", "");
		
		SimpleDateFormat df = new SimpleDateFormat(finalform);
		try{
			// Non-lenient parsing makes out-of-range fields such as month 13 throw instead of
			// rolling over; the error is rethrown with the original offset.
			df.setLenient(false);
		    dateFinal = df.parse(finaldate); 
		} catch (ParseException e2) {
			throw new ParseException("Malformed ISO 8601 date representation.",e2.getErrorOffset());
		}

		return dateFinal;
	}

}
