/*
 * Sends and receives RTP packets over a supplied DatagramSocket, addressed to one remote address
 * and port. It keeps one DatagramPacket for sending and one for receiving, and reuses them on
 * every call. receive points its packet at the caller's buffer and reports how many bytes arrived.
 * send transmits only the packet's recorded length.
 */
package com.dalvato.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RtpSocket
{
	DatagramSocket socket;
	InetAddress r_addr;
	int r_port;
	
	DatagramPacket sendDatagram;
	DatagramPacket rcvDatagram;
	
	/**
	 * Leaves the remote endpoint unset (null address, port 0). The one-byte packets are
	 * placeholders: send and receive point them at real buffers before each use.
	 */
	public RtpSocket(DatagramSocket datagram_socket)
	{
		socket = datagram_socket;
		r_addr = null;
		r_port = 0;
		
		sendDatagram = new DatagramPacket(new byte[1], 1);
		rcvDatagram = new DatagramPacket(new byte[1], 1);
	}
	
	public RtpSocket(DatagramSocket datagram_socket, InetAddress remote_address, int remote_port)
	{
		socket = datagram_socket;
		r_addr = remote_address;
		r_port = remote_port;
		
		sendDatagram = new DatagramPacket(new byte[1], 1);
		rcvDatagram = new DatagramPacket(new byte[1], 1);
	}
	
	public void connect()	{
		// Connects only once. A connected DatagramSocket then exchanges datagrams with that peer
		// alone.
		if (true != socket.isConnected())	{
			socket.connect(r_addr, r_port);			
		}
	}
	
	public DatagramSocket getDatagramSocket()	{
		return socket;
	}

	public void receive(RtpPacket rtpp) throws IOException
	{
		rcvDatagram.setData(rtpp.mPacket);
		// The length must be reset to the full array before each receive. After a receive, the
		// packet's length is the size of the last datagram, and a later receive would be cut to
		// that size.
		rcvDatagram.setLength(rtpp.mPacket.length);
		
		socket.receive(rcvDatagram);
        
        // Records how many bytes of mPacket are valid, which may be fewer than the array holds.
        rtpp.mPacketLen = rcvDatagram.getLength();
	}

	public int receive (byte[] a_Buffer, String[] a_RemoteIp) throws IOException
	{
		rcvDatagram.setData(a_Buffer);
		rcvDatagram.setLength(a_Buffer.length);
    	
		socket.receive(rcvDatagram);
		
		// a_RemoteIp is an optional out-parameter; only element 0 is written, with the sender's
		// textual address.
		if (null != a_RemoteIp)	{
			a_RemoteIp[0] = rcvDatagram.getAddress().getHostAddress().toString();
		}

		return rcvDatagram.getLength();
	}

	public void send(RtpPacket rtpp) throws IOException
	{
		sendDatagram.setData(rtpp.mPacket);
		// Sends only the first mPacketLen bytes, not the whole backing array.
		sendDatagram.setLength(rtpp.mPacketLen);
        
		sendDatagram.setAddress(r_addr);
		sendDatagram.setPort(r_port);
		
		socket.send(sendDatagram);
	}
	
	public void close()	{
		socket.close();
	}
}
