/*
 * Wraps one UDP DatagramSocket bound to a local port. open must be called before receive, send or
 * the local address getters, which otherwise throw IOException. close releases the socket and
 * clears the reference so open can run again. Each receive blocks until one datagram arrives and
 * returns a copy trimmed to its real length, optionally remembering the sender's host address for
 * getSenderId.
 */
package com.dalvato.rtcp;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DatagramConnection {

	/**
	 * Default receive buffer size; DatagramSocket truncates any datagram longer than the buffer it
	 * is given.
	 */
	public static int DEFAULT_DATAGRAM_SIZE = 32768;
	private DatagramSocket mConnection = null;
	private String mSenderIp;
	
	public void open(int a_LocalPort) throws IOException {
		// Port 0 lets the system pick a free port, which getLocalPort then reports.
		mConnection = new DatagramSocket(a_LocalPort);
	}
	
    public void close() throws IOException {
        if(mConnection != null) {
        	mConnection.close();
        	mConnection = null;
        }
    }

    public byte[] receive(int a_DatagramSize, boolean a_SetSenderIp) throws IOException {
 
        if(mConnection == null) {
        	throw new IOException("Connection not openned");
        }

        byte[] recvBufer = new byte[a_DatagramSize];
        
        DatagramPacket inpack = new DatagramPacket(recvBufer, recvBufer.length);

        mConnection.receive(inpack);
        
        if (a_SetSenderIp) {
        	if (AppConfig.DEBUG) { Log.d("PHONEBOOK", "receive from = " + inpack.getAddress().getHostAddress().toString()); }
        	mSenderIp = inpack.getAddress().getHostAddress().toString();
        }
    	
        // getData returns the whole buffer, so only the first getLength bytes are copied; e.g. a
        // 200-byte datagram read into a 32768-byte buffer yields a 200-byte array.
        int packetLength = inpack.getLength();
        byte[] packetData = inpack.getData();
        byte[] packetDataNew = new byte[packetLength];
        System.arraycopy(packetData, 0, packetDataNew, 0, packetLength);        
        
        return packetDataNew;
    }
    
    public byte[] receive() throws IOException {
    	return receive(DEFAULT_DATAGRAM_SIZE, false);
    }
    
    public void send(String a_RemoteAdress, int a_RemotePort, byte[] a_Data) throws IOException {
        
        if(mConnection == null) {
            throw new IOException("Connection not openned");
        }

        // Accepts a host name or a literal address; a name lookup may block.
        InetAddress serverAdress = InetAddress.getByName(a_RemoteAdress);
    	DatagramPacket outpack = new DatagramPacket(a_Data, a_Data.length, serverAdress, a_RemotePort);
        
    	mConnection.send(outpack);    	
     }
    public String getLocalAddress() throws IOException 
    {
        if(mConnection == null) 
        {
            throw new IOException("Connection not openned");
        }
        return mConnection.getLocalAddress().getHostAddress();
    }

    public int getLocalPort() throws IOException 
    {
        if(mConnection == null) 
        {
            throw new IOException("Connection not openned");
        }
        return mConnection.getLocalPort();
    }
    
    public String getSenderId() {
    	return mSenderIp;
    }
}
