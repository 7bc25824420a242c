/*
 * Copies one stream into another in 1500-byte chunks, flushing and printing the running byte count
 * after each chunk. It also collects a whole stream into a byte array by copying it into memory.
 */
package com.dalvato.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple I/O utilies methods.
 */
public class IoUtils {
	private static final String TAG = IoUtils.class.getSimpleName() + " - ";
    public static long copy(InputStream in, OutputStream out) throws IOException
    {
        long res = 0;
        byte buffer[] = new byte[1500];
        while (true) 
        {
            final int read = in.read(buffer);
            // Returns the total at end of stream; neither stream is closed, so the caller owns
            // both.
            if (read == -1) return res;
            out.write(buffer, 0, read);
            out.flush();
            res += read;
            System.out.println(TAG + "copied " + res + " bytes-- ");
        }
    }
    
    public static byte[] inputStreamToByteArray(InputStream in) throws IOException
    {
    	ByteArrayOutputStream res = new ByteArrayOutputStream(1500);
    	copy(in, res);
    	return res.toByteArray();
    }
}
