package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IMPMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A CPIM message is parsed as message headers, then a blank line, then MIME content headers, then
 * a blank line, then the body.
 */
public class CpimMessage implements IMPMessage {
    /**
     * The pattern expects an offset such as -0400 right after the seconds (a trailing 'Z' is read as +0000).
     */
    public static final SimpleDateFormat RFC3339_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    static {
        RFC3339_DATE.setTimeZone(com.dalvato.presence.PresenceUtils._TZ_GMT);
    }

	private String body;
    private String from;
    private String to;
    private String id;
	private Date when;

    public CpimMessage(String id, String body, String from, String to, Date when) {
        this.id = id;
        this.body = body;
        this.from = from;
        this.to = to;
        this.when = when;
    }

    public String getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getSentDateMillis() {
        // A missing date is reported as 0.
        return when == null ? 0 : when.getTime();
    }

    public IMPMessage.Type getType() {
        // No type is assigned here, so callers get null. PagerMessage reports chat instead.
        return null;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public static CpimMessage readFromString(String data) throws IMPException {
        BufferedReader reader = new BufferedReader(new StringReader(data));

        String from = null;
        String to = null;
        StringBuilder body = new StringBuilder(50);
        Date when = null;
        // Each blank line moves the parser one state forward: message headers, then content
        // headers, then content. Blank lines inside the content are kept in the body.
        boolean inMessageHeaders = true;
        boolean inMimeContentHeaders = false;
        boolean inMimeContent = false;
        boolean firstBodyLine = true;
        try {
            String line;

            while ((line = reader.readLine()) != null) {
                line.trim();

                // an empty line ends the current header section
                if (line == null || line.trim().equals("")) {
                    if (inMessageHeaders) {
                        inMessageHeaders = false;
                        inMimeContentHeaders = true;
                    } else if (inMimeContentHeaders) {
                        inMimeContentHeaders = false;
                        inMimeContent = true;
                        continue;
                    }
                }

                // build message headers
                if (inMessageHeaders) {
                    // Only the first colon splits a header. The value keeps its leading space, so
                    // "From: <sip:a>" yields " <sip:a>". Header names must match exactly,
                    // including case.
                    int idx = line.indexOf(':');
                    if (idx != -1) {
                        String name = line.substring(0, idx);
                        String val = line.substring(idx + 1);
                        if (name.equals("From")) {
                            from = val;
                        } else if (name.equals("To")) {
                            to = val;
                        } else if (name.equals("DateTime")) {
                            // An unparseable DateTime yields the epoch date, not null.
                            when = new Date(parseRfc3339Date(val));
                        }
                    }

                // skip mimecontent headers
                } else if (!inMimeContentHeaders && inMimeContent) {
                    // Body lines are joined with a line break, so the lines "a" and "b" become
                    // "a\nb".
                    if (!firstBodyLine) {
                        body.append('\n');
                    }
                    firstBodyLine = false;
                    body.append(line);
                }
            }
        } catch (IOException e) {
        	AbstractIMPManager.loge("CpimMessage", "Cannot read CPIM message", e);
        }

        // The id is always "unknown-id" here. setId can replace it later.
        return new CpimMessage("unknown-id", body.toString(), from, to, when);
	}


	/**
     * helper function to convert a RFC 3339 date to milliseconds since the epoch.
     * @param sDate
     * @return the date in milliseconds, or 0 if it cannot be parsed
     * @throws IMPException
     */
    private static long parseRfc3339Date(String sDate) throws IMPException {
        // -04:00 is replaced by -0400 to parse
        // some servers return date like this "-04:00" (TZ same as -0400)
        String s = stripStart(sDate).replaceAll("Z$", "+0000");
        StringBuffer sb = new StringBuffer(s);
        // For example, "2010-05-01T12:00:00-04:00" becomes "...-0400"; a trailing "Z" is already "+0000".
        if (s.lastIndexOf(":") == s.length() - 3) { // removes the colon of a trailing "xx:xx"
            sb.deleteCharAt(s.length() - 3);
        }
        long ret = 0;
        try {
            // parse(String) reads from the start of the text and ignores anything left over after
            // a match.
            ret = RFC3339_DATE.parse(stripStart(sb.toString())).getTime();
        } catch (ParseException e) {
            // at least, we should return something
            AbstractIMPManager.loge("CpimMessage", "Cannot parse date from Cpam message. Not fatal, date skipped",
                    e);
        }
        // This is 0 whenever parsing failed.
        return ret;
    }

    /**
     * Strips only leading whitespace. Null and empty input come back unchanged.
     */
    public static String stripStart(String str) {
        return stripStart(str, null);
    }

    /**
     * Removes the leading characters found in stripChars, or leading whitespace if stripChars is null.
     * @param str
     * @param stripChars
     * @return the stripped string
     */
    private static String stripStart(String str, String stripChars) {
        // For example, ("  ab", null) gives "ab" and ("xxab", "x") gives "ab". If every character
        // is stripped, the result is "". An empty stripChars returns str untouched.
        if (str != null) {
            final int strLen = str.length();
            if (strLen != 0) {
                int start = 0;
                if (stripChars == null) {
                    while((start != strLen) && (Character.isWhitespace(str.charAt(start))))
                        start++;
                } else if (stripChars.length() == 0) {
                    return str;
                } else {
                    while((start != strLen) && (stripChars.indexOf(str.charAt(start)) != -1))
                        start++;
                }
                return str.substring(start);
            }
        }
        return str;
    }
}
