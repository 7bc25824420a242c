/*
 * Builds an SDP session description as text. Each add method appends a field object to mFields in
 * call order, and encode writes "v=0" followed by each field's one-line encode() output. Nothing
 * checks the order of fields, whether required fields are present, or duplicates, so the caller
 * must add fields in the order SDP expects. Origin, MediaDescriptions and ConnectionData write a
 * null part as "-" through encodeField. Attribute, Bandwidth, Timing and SimpleValue have their
 * own handling.
 */
package com.dalvato.sdp;

import java.util.LinkedList;

public class Sdp
{
	private static final String CRLF = "\r\n";
	/**
	 * Public and output in insertion order; callers may also add SdpEncode objects directly.
	 */
	public LinkedList<SdpEncode> mFields = new LinkedList<SdpEncode>();
	
	/**
	 * 	The field "a=" allow to write a new attribute like "a=name" or "a=name:value"
	 */
	private class Attribute implements SdpEncode
	{
		public String Name;
		public String Value;
		
		public Attribute(String a_Name, String a_Value)
		{
			Name = a_Name;
			Value = a_Value;
		}

		@Override
		public String encode()
		{
			StringBuilder buffer = new StringBuilder();
			
			// A null value gives a flag attribute: addAttribute("sendrecv") writes "a=sendrecv",
			// while ("rtpmap", "96 H264/90000") writes "a=rtpmap:96 H264/90000".
			if (null != Value)	{
				buffer.append("a=").append(Name).append(":").append(Value);
			}
			else	{
				buffer.append("a=").append(Name);
			}
			
			return buffer.toString();
		}
	}

	public class Bandwidth implements SdpEncode
	{
		public String mType;
		public String mValue;
		
		public Bandwidth(String a_Type, String a_Value)
		{
			mType = a_Type;
			mValue = a_Value;
		}

		@Override
		public String encode()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("b=");
			// Nulls are not replaced with "-" here; StringBuilder writes them as "null".
			buffer.append(mType).append(":").append(mValue);
			return buffer.toString();
		}
	}


	/**
	 * the "m=" field allow to write a new Media Stream
	 *
	 */
	public class MediaDescriptions implements SdpEncode
	{
		public String mMediaType;
		public String mPort;
		public String mTransport;
		public String mMediaFormatDescription;
		
		public MediaDescriptions(String a_MediaType, String a_Port, String a_Transport, String a_MediaFormatDescription)
		{
			mMediaType = a_MediaType;
			mPort = a_Port;
			mTransport = a_Transport;
			mMediaFormatDescription = a_MediaFormatDescription;
		}

		@Override
		public String encode()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("m=");
			
			// ("video", "5004", "RTP/AVP", "96") encodes as "m=video 5004 RTP/AVP 96". The last
			// part gets no trailing space.
			encodeField(buffer, mMediaType, true);
			encodeField(buffer, mPort, true);
			encodeField(buffer, mTransport, true);
			encodeField(buffer, mMediaFormatDescription, false);
			
			return buffer.toString();
		}
	}

	/**
	 * Writes an "i=" line; the no-argument form writes "i=N/A".
	 */
	private class SessionInformation extends SimpleValue
	{
		public SessionInformation(String a_SessionName)
		{
			super("i", a_SessionName); 
		}
		
		public SessionInformation()
		{
			super("i", "N/A"); 
		}
	}

	/**
	 * Writes the "s=" line.
	 */
	private class SessionName extends SimpleValue
	{
		public SessionName(String a_SessionName)
		{
			super("s", a_SessionName); 
		}
	}

	/**
	 * Shared base that writes "cmd=value" with no substitution for null.
	 */
	private class SimpleValue implements SdpEncode
	{
		private String mCmd;
		private String mValue;
		
		public SimpleValue(String a_Cmd, String a_Value)
		{
			mCmd = a_Cmd;
			mValue = a_Value;
		}

		@Override
		public String encode()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append(mCmd).append("=").append(mValue);
			return buffer.toString();
		}
	}

	/**
	 * The "o=" field, missing values are written as "-".
	 *
	 */
	public class Origin implements SdpEncode
	{
		public String mUserName;
		public String mSessionId;
		public String mSessionVersion;
		public String mNetworkType;
		public String mAddressType;
		public String mUnicastAddress;
		
		public Origin(String a_UserName, String a_SessionId, String a_SessionVersion, String a_NetworkType, String a_AddressType, String a_UnicastAddress)
		{
			mUserName = a_UserName;
			mSessionId = a_SessionId;
			mSessionVersion = a_SessionVersion;
			mNetworkType = a_NetworkType;
			mAddressType = a_AddressType;
			mUnicastAddress = a_UnicastAddress;
		}

		@Override
		public String encode()
		{
			// Six parts separated by single spaces; with every part null the line is "o=- - - - -
			// -".
			StringBuilder buffer = new StringBuilder();
			buffer.append("o=");
			
			encodeField(buffer, mUserName, true);
			encodeField(buffer, mSessionId, true);
			encodeField(buffer, mSessionVersion, true);
			encodeField(buffer, mNetworkType, true);
			encodeField(buffer, mAddressType, true);
			encodeField(buffer, mUnicastAddress, false);

			return buffer.toString();
		}
	}

	/**
	 * Add the Bandwidth field allow to write a "b=bwtype:bandwidth" 
	 */
	public void addBandwidth(String a_Type, String a_Value)
	{
		mFields.add(new Bandwidth(a_Type, a_Value));
	}

	/**
	 * Add a origin field. Allow to write a "o=userName Id Version netType addressType address" 
	 */
	public void addOrigin(String a_UserName, String a_SessionId, String a_SessionVersion, String a_NetworkType, String a_AddressType, String a_UnicastAddress)
	{
		mFields.add(new Origin(a_UserName, a_SessionId, a_SessionVersion, a_NetworkType, a_AddressType, a_UnicastAddress));
	}

	/**
	 * Add a new Media Descriptions, Allow to write a "m=media port transport fmt" field
	 */
	public void addMediaDescriptions(String a_MediaType, String a_Port, String a_Transport, String a_MediaFormatDescription)
	{
		mFields.add(new MediaDescriptions(a_MediaType, a_Port, a_Transport, a_MediaFormatDescription));
	}

	/**
	 * Add the connectionData field in the Sdp. Allow to write a "c=netType addressType address"
	 */
	public void addConnectionData(String a_NetworkType, String a_AddressType, String a_ConnectionAddress)
	{
		mFields.add(new ConnectionData(a_NetworkType, a_AddressType, a_ConnectionAddress));
	}
	
	/**
	 * Add the Sdp field "t=startTime stopTime"
	 */
	public void addTiming(long a_StartTime, long a_StopTime)
	{
		mFields.add(new Timing(a_StartTime, a_StopTime));
	}
	
	/**
	 * Add a new Sdp Attribute. The Sdp attribute allow to specify additional data related 
	 * to a session or a media.
	 */
	public void addAttribute(String a_Name, String a_Value)
	{
		mFields.add(new Attribute(a_Name, a_Value));
	}

	/**
	 * This is the same than the Sdp.addAttribute(name, null)
	 * @see Sdp#addAttribute(String, String)
	 */
	public void addAttribute(String a_Name)
	{
		mFields.add(new Attribute(a_Name, null));
	}

	/**
	 * Add a new Connection Data informations (<netType> <addrtype> <connection-address>)
	 *
	 */
	public class ConnectionData implements SdpEncode
	{
		public String mNetworkType;
		public String mAddressType;
		public String mConnectionAddress;
		
		
		public ConnectionData(String a_NetworkType, String a_AddressType, String a_ConnectionAddress)
		{
			mNetworkType = a_NetworkType;
			mAddressType = a_AddressType;
			mConnectionAddress = a_ConnectionAddress;
		}
		
		@Override
		public String encode()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("c=");
			encodeField(buffer, mNetworkType, true);
			encodeField(buffer, mAddressType, true);
			encodeField(buffer, mConnectionAddress, false);

			return buffer.toString();
		}
	}

	public class Timing implements SdpEncode
	{
		public long mStartTime;
		/**
		 * Holds the stop time, written second.
		 */
		public long mSopTime;
		
		public Timing(long a_StartTime, long a_StopTime)
		{
			mStartTime = a_StartTime;
			mSopTime = a_StopTime;
		}

		@Override
		public String encode()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("t=");
			// Both values are written as decimal longs, so (0, 0) gives "t=0 0".
			buffer.append(mStartTime).append(" ");
			buffer.append(mSopTime);
			return buffer.toString();
		}
	}

	public interface SdpEncode
	{
		public String encode();
	}

	public void addSessionName(String a_Name)
	{
		mFields.add(new SessionName(a_Name));
	}
	
	public void addSessionInformation(String a_Name)
	{
		mFields.add(new SessionInformation(a_Name));
	}
	
	public void addSessionInformation()
	{
		mFields.add(new SessionInformation());
	}

	/**
	 * Writes "-" for a null part. a_Space is false only for the last part of a line, which avoids
	 * a trailing space.
	 */
	private void encodeField(StringBuilder a_Buffer, String a_Field, boolean a_Space)
	{
		if (null != a_Field) {
			a_Buffer.append(a_Field);			
		}
		else {
			a_Buffer.append("-");
		}

		if (a_Space) {
			a_Buffer.append(" ");
		}
	}
	
	public String encode()
	{
		StringBuilder buffer = new StringBuilder();
		boolean first = true;
		// "v=0" always comes first, whatever the fields are.
		buffer.append("v=0").append(CRLF);
		
		for (SdpEncode fields : mFields)	{
			// A CRLF goes before every field except the first, because "v=0" already ended its
			// line. Together with the final CRLF, every line ends in CRLF. With no fields the
			// result is "v=0\r\n\r\n".
			if (first) {
				first = false;
			}
			else {
				buffer.append(CRLF);
			}
			
			buffer.append(fields.encode());
		}

		buffer.append(CRLF);
		return buffer.toString();
	}
}
