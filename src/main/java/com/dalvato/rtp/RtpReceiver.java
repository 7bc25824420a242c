/*
 * Reassembles video frames from RTP packets, read from an RtpSocket if open(RtpSocket) supplied
 * one, otherwise from a static DatagramConnection opened by open(int). nextFrame calls
 * readRtpPacket in a loop and skips packets until one flagged as a frame's first. It then appends
 * each packet's payload, minus its first two bytes, into a shared frame buffer until a packet with
 * the marker bit ends the frame. getFrameData, getFrameSize and getFrameTimeStamp describe that
 * frame until the next call. The first successful read records the sender's address, and close
 * sets a flag that makes nextFrame return false.
 */
package com.dalvato.rtp;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.rtcp.DatagramConnection;

import java.io.IOException;

public class RtpReceiver {

    private static final String TAG = "RtpReceiver - ";

    // Configuration
    private int mDatagramSize = 4096;

    // Buffers
    private byte[] mFrameBuffer = new byte[64000];
    /**
     * Sized once from mDatagramSize; setRecvBufSize later changes only the size used on the
     * DatagramConnection path, not this array used on the RtpSocket path.
     */
    private byte[] mDatagramBuffer = new byte[mDatagramSize];

    private int mFrameSize;
    /**
     * -1 means no sequence number seen yet; the value carries across frames, so a gap between
     * frames also counts as loss.
     */
    private int mLastSeq = -1;
    private long mFrameTimeStamp;
    private String mSenderIp;
    
    private RtpSocket mRtpSocket;
    
    private long mPacketReceived = 0;
    private long mPacketLost = 0;
    
    /**
     * Static, so all receivers share one connection, and open(int) on any instance closes the
     * previous one.
     */
    public static DatagramConnection mDatagramConnection = null;

    private boolean mClosed;
    
    public void open(int a_Port) throws IOException {
    	if (mDatagramConnection != null) {
    		mDatagramConnection.close();
    	}
    	mDatagramConnection = new DatagramConnection();
    	mDatagramConnection.open(a_Port);
    	mClosed = false;
    }

    public void open(RtpSocket a_RtpSocket) {
        mRtpSocket = a_RtpSocket;
    	// No socket (no call yet): nothing to read, closed
    	mClosed = (a_RtpSocket == null);
    }

    public void close() throws IOException 
    {
    	mClosed = true;
    	if(mDatagramConnection != null) 
   		{
    		mDatagramConnection.close();
    		mDatagramConnection = null;
   	   	}
    	
        if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "close" +
        		", received = " + mPacketReceived + ", lost = " + mPacketLost); }
    }

    public RtpPacket readRtpPacket() 
    {
    	if (mRtpSocket != null) {
    		return readRtpPacketWithRtpSocket();
    	} else {
    		return readRtpPacketWithDatagramConnection();
    	}
    }
    
    public RtpPacket readRtpPacketWithDatagramConnection() 
    {
        RtpPacket pkt = null;

        try 
        {
        	byte[] res = null;
        	// Only the first read asks for the sender address; later reads skip that lookup.
        	if (mSenderIp == null) {
        		res = mDatagramConnection.receive(mDatagramSize, true);
        		mSenderIp = mDatagramConnection.getSenderId();
        	} else {
        		res = mDatagramConnection.receive(mDatagramSize, false);
        	}
        	
        	// Check if we are not closed and create the RtpPacket
        	if(mClosed == false) {
    		    pkt = new RtpPacket(res);            
        	}
        }
        catch (Exception e) {
            // Any failure, such as the socket closing during a blocking read, is logged and yields
            // null, which nextFrame treats as an invalid packet.
            Log.e("PHONEBOOK", TAG + "Can't parse the RTP packet", e);
        }

        return pkt;
    }

    private RtpPacket readRtpPacketWithRtpSocket() {

    	int numBytes = 0;
        RtpPacket pkt = null;
        
        try {
        	if (mSenderIp == null) {
        		String[] senders = { null };
        		numBytes = mRtpSocket.receive(mDatagramBuffer, senders);
        		mSenderIp = senders[0];
        	} else {
        		numBytes = mRtpSocket.receive(mDatagramBuffer, null);
        	}

        	// Check if we are not closed and create the RtpPacket
        	if(mClosed == false) {
    	        pkt = new RtpPacket(mDatagramBuffer, numBytes);            
        	}
        }
        catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Can't parse the RTP packet", e);
        }

        return pkt;
    }

    private boolean isValidForVideo(RtpPacket a_Pkt) {

    	// Passes when either test holds, so a packet of another version with payload type 96 is
    	// still accepted.
    	return a_Pkt != null && (a_Pkt.getVersion() == 2 || a_Pkt.getPayloadType() == 96);
    }
    
    public boolean nextFrame() {

        RtpPacket pkt = null;
        
        int offset = 0;
        boolean first = true;
        long timeStamp = 0;

        do {
            
        	pkt = readRtpPacket();
            if(mClosed == true) {
            	return false;
            }
            
            // Check if RTP pkt valid 
    		if(isValidForVideo(pkt) == false) {
    			if (AppConfig.DEBUG) {
                    if (pkt != null) {
                        Log.d("PHONEBOOK", TAG + "nextFrame, invalid rtp packet = " + pkt.toString());
                    } else {
                        Log.d("PHONEBOOK", TAG + "nextFrame, invalid rtp packet");
                    }
                }
    			pkt = null;
    			continue;
    		}

    		mPacketReceived++;
            
            // Wait for first RTP packet
        	if (first == true) {
        		// Packets before one flagged as first are dropped so reassembly starts on a frame
        		// boundary; that packet's timestamp identifies the frame.
        		if(pkt.isFirstPacket() == true) {
        			timeStamp = pkt.getTimestamp();
        			first = false;
        		} else {
                    if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "nextFrame, frame imcomplete, not a first packet"); }
                    pkt = null;
                    continue;
        		}
        	}
        	
        	int seqNumber = pkt.getSequenceNumber();
        	// A packet with another timestamp leaves mLastSeq and the buffer untouched, but since
        	// pkt stays non-null its marker can still end the loop and return the partial frame.
        	if (timeStamp != pkt.getTimestamp()) {   // Check timestamp
                if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "nextFrame, frame imcomplete, bad time stamp"); }
        	} else {
	        	if(mLastSeq >= 0) {
	        		// Sequence numbers are 16-bit, so differences are taken mod 65536 and 0x8000
	        		// or more means older: last 5, new 65534 gives 65529 and is skipped; last
	        		// 65535, new 0 gives 1 and is accepted. In a do-while, continue jumps to the
	        		// loop condition, so a skipped packet carrying the marker still ends the
	        		// frame.
	        		if(((seqNumber - mLastSeq) & 0xFFFF) >= 0x8000) {
	        			if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "nextFrame, old packet, " + seqNumber); }
	        			continue;
	        		} else if(mLastSeq == seqNumber) {
	        			if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "nextFrame, same packet, " + seqNumber); }
	        			continue;
	        		}
	        		else if(((mLastSeq + 1) & 0xFFFF) != seqNumber) {
	        			// Counts the numbers jumped over, e.g. last 10, new 13 adds 2.
	        			mPacketLost += (seqNumber - (mLastSeq + 1)) & 0xFFFF;
	        			if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "nextFrame, we lost a packet, last = " + mLastSeq + ", new = " + seqNumber); }
	        		}
	        	}
	        	
	        	mLastSeq = seqNumber;
	        	
                // Append the payload of the RTP packet to the array
                if (pkt.getLength() >= pkt.getHeaderLength() + 2) {
                    // The first two payload bytes are not copied, e.g. a 1202-byte payload adds
                    // 1200 bytes at offset.
                    int payloadSize = pkt.getPayloadLength() - 2; // first 2 bytes
                    // On overflow the partial frame is discarded and reassembly waits for the next
                    // first packet; clearing pkt keeps the loop from ending on this packet's
                    // marker.
                    if (payloadSize < 0 || payloadSize > mFrameBuffer.length - offset) {
                        // Frame does not fit in the frame buffer, drop it and wait for the next one
                        offset = 0;
                        first = true;
                        pkt = null;
                        if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "nextFrame, frame too large"); }
                    } else {
                        System.arraycopy(pkt.getPacket(), pkt.getHeaderLength() + 2, mFrameBuffer, offset, payloadSize);
                        offset += payloadSize;
                    }
                } else {
                	// Too short to hold the two skipped bytes; clearing pkt stops its marker from
                	// ending the frame, while bytes already appended remain.
                	pkt = null;
                    if (AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "nextFrame, bad frame"); }
                }
    		}
        } while(pkt == null || !pkt.hasMarker());
        
        // The frame stays in mFrameBuffer, which the next nextFrame call overwrites, so callers
        // must consume getFrameData before reading again.
        mFrameSize = offset;
        mFrameTimeStamp = timeStamp;

        return true;
    }    

    public long getFrameTimeStamp() {
        return mFrameTimeStamp;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public byte[] getFrameData() {
        return mFrameBuffer;
    }

    public void setRecvBufSize(int a_Size) {
        // Takes effect on the next DatagramConnection read; a size smaller than a datagram
        // truncates it.
        mDatagramSize = a_Size;
    }
    
    public String getSenderId() {
    	return mSenderIp;
    }
}
