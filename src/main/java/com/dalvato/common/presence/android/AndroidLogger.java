package com.dalvato.common.presence.android;

import android.util.Log;

import com.dalvato.presence.ILogger;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;

/**
 * Logger of the presence stacks, writing to the Android log. XMPPManager.setLogger also names this
 * class as Smack's debugger (smack.debuggerClass): built by Smack with the connection's writer and
 * reader, it logs the XML sent and received.
 */
public class AndroidLogger implements ILogger, SmackDebugger {

    private static final String TAG = "AndroidLogger - ";

    private Writer mWriter;
    private Reader mReader;
    private PacketListener mReaderListener;

    public AndroidLogger() {
    }

    /**
     * Debugger constructor, called by Smack for each connection when debugging is enabled.
     */
    public AndroidLogger(XMPPConnection a_Connection, Writer a_Writer, Reader a_Reader) {
        mWriter = newConnectionWriter(a_Writer);
        mReader = newConnectionReader(a_Reader);
        mReaderListener = new PacketListener() {
            public void processPacket(Packet a_Packet) {
                Log.d("PHONEBOOK", TAG + "RCV PKT " + a_Packet.toXML());
            }
        };
    }

    // ILogger
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void debug(String tag, String msg, Exception e) {
        Log.d(tag, msg, e);
    }

    public void debug(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void info(String tag, String msg, Exception e) {
        Log.i(tag, msg, e);
    }

    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void warn(String tag, String msg, Exception e) {
        Log.w(tag, msg, e);
    }

    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void error(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    public void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    // SmackDebugger
    public void userHasLogged(String a_User) {
        Log.d("PHONEBOOK", TAG + "User logged: " + a_User);
    }

    public Reader getReader() {
        return mReader;
    }

    public Writer getWriter() {
        return mWriter;
    }

    public Reader newConnectionReader(Reader a_Reader) {
        ObservableReader reader = new ObservableReader(a_Reader);
        reader.addReaderListener(new ReaderListener() {
            public void read(String a_Str) {
                Log.d("PHONEBOOK", TAG + "RCV " + a_Str);
            }
        });
        mReader = reader;
        return reader;
    }

    public Writer newConnectionWriter(Writer a_Writer) {
        ObservableWriter writer = new ObservableWriter(a_Writer);
        writer.addWriterListener(new WriterListener() {
            public void write(String a_Str) {
                Log.d("PHONEBOOK", TAG + "SENT " + a_Str);
            }
        });
        mWriter = writer;
        return writer;
    }

    public PacketListener getReaderListener() {
        return mReaderListener;
    }

    public PacketListener getWriterListener() {
        return null;
    }
}
