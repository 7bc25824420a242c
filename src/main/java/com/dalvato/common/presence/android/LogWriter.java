/*
 * Adapts the NIST SIP stack's StackLogger interface to Android's Log, writing every message under
 * one tag. init maps the TRACE_LEVEL property to a numeric level and turns logging on unless that
 * level is none. Debug output and stack traces are gated on both needsLogging and the level; info
 * and warnings check the level only; errors and trace messages always log. The log4j-related
 * getters return null, and the appender and stack-property setters do nothing.
 */
package com.dalvato.common.presence.android;

import android.util.Log;

import gov.nist.core.StackLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class LogWriter implements StackLogger {

    /*
     * Useful constants.
     */
    public static final int TRACE_NONE = 0;

    /**
     * Levels are compared with >=, so a higher number is more verbose: at TRACE_DEBUG (32),
     * messages (20) and exceptions (17) also pass.
     */
    public static final int TRACE_EXCEPTION = 17;

    public static final int TRACE_MESSAGES = 20;

    public static final int TRACE_DEBUG = 32;

    private String stackName;

    private String logFileName = null;

    /**
     * volatile so that enableLogging or disableLogging on one thread is seen by logging calls on
     * other threads.
     */
    private volatile boolean needsLogging = false;

    private String buildTimeStamp;

    /**
     * Stays 0 (TRACE_NONE) until init sets it, so the no-argument constructor leaves every
     * level-gated call silent.
     */
    protected int traceLevel = 0;

    private Properties configurationProperties;

    /**
     * Read by getLineCount and incremented only by countLines.
     */
    private int lineCount;

    public LogWriter() {
    }

    public LogWriter(Properties configurationProperties) {
        init(configurationProperties);
    }

    public void logStackTrace() {
        logStackTrace(TRACE_DEBUG);
    }

    /**
     * The parameter shadows the field; this.traceLevel is the configured level. For example, with
     * the level configured at 20, a call with 32 prints nothing.
     */
    public void logStackTrace(int traceLevel) {
        if (!needsLogging)
            return;
        if (this.traceLevel >= traceLevel) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            StackTraceElement[] ste = new Exception().getStackTrace();
            // Starts at 1 because frame 0 is this method, where the Exception was created.
            for (int i = 1; i < ste.length; i++) {
                String callFrame = "[" + ste[i].getFileName() + ":" + ste[i].getLineNumber() + "]";
                pw.print(callFrame);
            }
            pw.close();
            String stackTrace = sw.getBuffer().toString();
            // The trace is built for any passing level, but only the three named constants are
            // written; a level such as 25 produces no output.
            if (traceLevel == TRACE_DEBUG) {
                Log.d("JAIN-SIP-STACK", stackTrace);
            } else if (traceLevel == TRACE_EXCEPTION) {
                Log.e("JAIN-SIP-STACK", stackTrace);
            } else if (traceLevel == TRACE_MESSAGES) {
                Log.i("JAIN-SIP-STACK", stackTrace);
            }

        }
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * Log an exception.
     * 
     * @param ex
     *            -- exception to log.
     * 
     */
    public void logException(Throwable ex) {
        if (!needsLogging)
            return;
        Log.e("JAIN-SIP-STACK", ex.getMessage(), ex);

    }

    /*
     * Count the newline characters of a message.
     */
    private void countLines(String message) {
        char[] chars = message.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n')
                lineCount++;
        }
    }

    private String enhanceMessage(String message) {
        // Index 2 skips enhanceMessage (frame 0) and the log method that called it (frame 1), so
        // the prefix names the code that asked to log.
        StackTraceElement elem = new Exception().getStackTrace()[2];
        String className = elem.getClassName();
        String methodName = elem.getMethodName();
        String fileName = elem.getFileName();
        int lineNumber = elem.getLineNumber();

        return className + "." + methodName + "(" + fileName + ":" + lineNumber + ") [" + message + "]";

    }

    public void logDebug(String message) {
        // Both conditions are required: a high trace level alone does nothing after
        // disableLogging.
        if (this.traceLevel >= TRACE_DEBUG && needsLogging) {
            Log.d("JAIN-SIP-STACK", message);
        }
    }

    public void logDebug(String message, Exception ex) {
        if (this.traceLevel >= TRACE_DEBUG && needsLogging) {
            Log.d("JAIN-SIP-STACK", message, ex);
        }
    }

    public void logTrace(String message) {
        // Logs unconditionally, ignoring both needsLogging and traceLevel.
        Log.d("JAIN-SIP-STACK", message);
    }

    private void setTraceLevel(int level) {
        this.traceLevel = level;
    }

    public Level getLevel(int traceLevel) {
        return null;
    }

    public int getTraceLevel() {
        return this.traceLevel;
    }

    /**
     * Initialize the stack logger from the given configuration properties.
     * 
     */
    public void init(Properties configurationProperties) {
        this.configurationProperties = configurationProperties;

        String logLevel = configurationProperties.getProperty("gov.nist.javax.sip.TRACE_LEVEL");

        this.logFileName = configurationProperties.getProperty("gov.nist.javax.sip.DEBUG_LOG");

        this.stackName = configurationProperties.getProperty("javax2.sip.STACK_NAME");

        configurationProperties.getProperty("gov.nist.javax.sip.LOG4J_LOGGER_NAME", this.stackName);

        if (logLevel != null) {
            try {
                int ll;
                // Names map to constants and anything else is parsed as a number: "INFO" gives 20,
                // "25" gives 25, and "verbose" throws and ends up in the catch below.
                if (logLevel.equals("DEBUG"))
                    ll = TRACE_DEBUG;
                else if (logLevel.equals("TRACE") || logLevel.equals("INFO"))
                    ll = TRACE_MESSAGES;
                else if (logLevel.equals("ERROR"))
                    ll = TRACE_EXCEPTION;
                else if (logLevel.equals("NONE") || logLevel.equals("OFF"))
                    ll = TRACE_NONE;
                else
                    ll = Integer.parseInt(logLevel);

                this.setTraceLevel(ll);
                this.needsLogging = true;
                // A numeric "0" also switches logging off, the same as "NONE" or "OFF".
                if (traceLevel == TRACE_NONE) {
                    needsLogging = false;

                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                System.err.println("LogWriter: Bad integer " + logLevel);
                System.err.println("logging dislabled ");
                // On a bad value traceLevel is left as it was before this call; only needsLogging
                // is cleared.
                needsLogging = false;
            }

        } else {
            // A missing property turns logging off but keeps traceLevel, which logInfo and
            // logWarning still check.
            needsLogging = false;

        }
    }

    public Logger getLogger() {
        return null;
    }

    public Priority getLogPriority() {
        return null;
    }

    public void disableLogging() {
        this.needsLogging = false;
    }

    public void enableLogging() {
        this.needsLogging = true;
    }

    public void logError(String message) {
        Log.e("JAIN-SIP-STACK", message);
    }

    public void logError(String message, Exception ex) {
        Log.e("JAIN-SIP-STACK", message, ex);
    }

    public void logFatalError(String message) {
        Log.e("JAIN-SIP-STACK", message);
    }

    public void logInfo(String string) {
        // Not gated on needsLogging, so info messages still appear after disableLogging when the
        // level is at least 20.
        if (this.traceLevel >= TRACE_MESSAGES)
            Log.i("JAIN-SIP-STACK", string);

    }

    public String getLoggerName() {
        return null;
    }

    public boolean isLoggingEnabled() {
        return needsLogging;
    }

    public boolean isLoggingEnabled(int logLevel) {
        // With level 20, isLoggingEnabled(17) is true and isLoggingEnabled(32) is false.
        return needsLogging && (logLevel <= traceLevel);
    }

    public void setStackProperties(Properties stackProperties) {

    }

    public void logWarning(String string) {
        if (this.traceLevel >= TRACE_MESSAGES)
            Log.w("JAIN-SIP-STACK", string);
    }

    public void setBuildTimeStamp(String buildTimeStamp) {
        this.buildTimeStamp = buildTimeStamp;
    }

    public void addAppender(Appender appender) {

    }

}
