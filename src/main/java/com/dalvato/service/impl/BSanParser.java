package com.dalvato.service.impl;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.MD5;

import java.io.UnsupportedEncodingException;

/**
 * This class manage the parsing of SAN (server alerted notification) messages
 *
 */
public class BSanParser {
    //===========================================================================
    // Constants
    //===========================================================================
    private final static String TAG= "BSanParser - ";

    public static final int USER = 0;
    public static final int SERVER =1;

    public static final int UI_MODE_NOT_SPECIFIED= 0;
    public static final int UI_MODE_BACKGROUND= 1;
    public static final int UI_MODE_INFORMATIVE= 2;
    public static final int UI_MODE_USER_INTERACTION= 3;

    public static final int SMS_ERR_NONE=0;
    public static final int SMS_ERR_BAD_SIZE=1;
    public static final int SMS_ERR_EXTRACTING=2;
    public static final int SMS_ERR_BAD_SAN_VERSION=3;

    //==================================================
    // SAN message fields
    //==================================================

        // Array of Byte containing the raw SAN notification
        public byte[]	Notification;
        // Array of Byte containing the data used for the digest of the raw SAN notification
        public byte[]	NotificationDigest;
        // version of SAN
        public int 	Version;

        // flag to indicate the UI mode for user interaction
        public int 	UiMode;
        // flag to indicate the initiator for user interaction (USER or SERVER)
        public int 	Initiator;
        // the session id
        public int 	SessionId;
        // the server identifier
        public String 	ServerIdentifier;
        // the number of synchronization to perform
        public int 	NumSync;
        // class used to describe synchronization information
        public class TSyncParam
        {
		// sync mode (200 + sync type)
           public int 		SyncMode;
		// content type
		public String 	ContentType;
    		// server URI of the data to synchronize
        	public String 	ServerUri;
        }
        // array of sync paramas

        public TSyncParam[] 	SyncParams;

    //==================================================
    // DIGEST for the SAN raw notification
    //==================================================

        // array used to store the digest of the SAN notification
        public byte[]	Digest;
        // array used to store the data for the digest of the SAN notification
        public byte[]	DigestData;

    //==================================================
    // Error fields
    //==================================================

        public int 	Error;

   // ************************************************
   //
   // Method to parse the WAP Push notification SMS
   // this method indicate the SAN version and if error, the
   // SAN is too long or too short
   //
   // ************************************************
    /**
     * Parse the SAN
     * @param a_Data The content of the notification
     */
    public void parse(byte[] a_Data)
    {
        // Init error
        Error = SMS_ERR_NONE;
      // The number of synchronization
	NumSync=0;

      // Only specification version 1.2 (12 value)
        // The SAN message must at least contain 25 bytes

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "data length = " + a_Data.length);

	if(a_Data.length>=25)
	{
            int wspHeaderLength = 0;

            // A WSP header is present only for transaction id 0x01 and PDU type 0x06
            Byte wspPDUTypeValid = new Byte("1"); // 0x01 value
	     Byte wspPDUType = new Byte("6"); // 0x06 value
	     if(wspPDUTypeValid.compareTo(a_Data[0])== 0 && wspPDUType.compareTo(a_Data[1])==0)
	     {
		 Byte wspHeader = new Byte(a_Data[2]);

		 // header length plus the transaction id, PDU type and length bytes
		 wspHeaderLength = wspHeader.intValue() + 3;


	     }
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "wsp length = " + wspHeaderLength);
		int start = 0 + wspHeaderLength ;
		int end=16;
		int start2=end+wspHeaderLength;

		// The SAN notification must at least contain the header up to the server identifier length
		if (wspHeaderLength < 0 || a_Data.length - start2 < 8)
		{
		    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Invalid SAN length " + a_Data.length + " for wsp length " + wspHeaderLength);
		    Error = SMS_ERR_BAD_SIZE;
		    return;
		}

		// Retrieve MD5 signature of the raw SAN notification
		Digest = new byte[16];

		System.arraycopy(a_Data, start, Digest, 0, end);

		// Retrieve SAN notification
		Notification = new byte[a_Data.length-end-wspHeaderLength];
		System.arraycopy(a_Data, start2, Notification, 0, Notification.length);

		// Preparing the data for the MD5 digest
		// The Data are the raw SAN notification
		byte tmpData[] = new byte[a_Data.length-end-wspHeaderLength];
		NotificationDigest = tmpData;
		System.arraycopy(a_Data, start2, NotificationDigest, 0, Notification.length);

		// calculate MD5
		new MD5(NotificationDigest);

		// SAN version
		Version=(Notification[0]<<2) | (Notification[1] & 0xC0);
	      if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Version = " + Version);

		if(Version!=12)     // 1.2 = 0xC -> 00001100
		{
		    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Invalid SAN version not equals 1.2");
		    Error = SMS_ERR_BAD_SAN_VERSION;
	           return;
		}

		UiMode= ( Notification[1]>>4 ) & 0x03;
	      if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Ui mode = " + UiMode);

		Initiator= ( Notification[1]>>3 )  & 0x01;
	      if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Initiator = " + Initiator);

		// Retrieve SessionID
		SessionId=((Notification[5] & 0xFF) << 8 );
		SessionId|= (Notification[6] & 0xFF);
	      if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "SessionId = " + SessionId);

	      int serverIdentiferLength = Notification[7];
	      if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Server identifier length = " + serverIdentiferLength);

		// Retrieve Server identifier
		try
		{
	          if (serverIdentiferLength < 0 || 8 + serverIdentiferLength >= Notification.length)
	          {
	              if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Invalid server identifier length " + serverIdentiferLength);
	              Error = SMS_ERR_EXTRACTING;
	              return;
	          }

	          ServerIdentifier  = new String(Notification, 8, serverIdentiferLength , "US-ASCII");
	 	    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Server identifier = " + ServerIdentifier);


		      NumSync=(Notification[8 +serverIdentiferLength]>>4) & 0x0F;
	            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Num sync = " + NumSync);

		     if(NumSync==0)
		     {

	              // Send a TWO-WAY Sync with the Unknown Sync UIR
	               if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG +"NumSyncs is 0 we start a TWO_WAY_SYNC");

	              NumSync=1;
	              SyncParams = new TSyncParam[1];
	              SyncParams[0] = new TSyncParam();

			SyncParams[0].SyncMode=200;
			// Unknown Sync URI
	               SyncParams[0].ServerUri="./Address";
		      }
		      else
		     {
			 SyncParams = new TSyncParam[NumSync];
			 int offset=0;
			for (int i = 0; i < NumSync; i++)
			{
				// Retrieve Sync information
				if (8 + serverIdentiferLength + offset + 6 > Notification.length)
				{
				    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Invalid SAN length for sync " + i);
				    Error = SMS_ERR_EXTRACTING;
				    return;
				}
				SyncParams[i] = new TSyncParam();
				SyncParams[i].SyncMode=((Notification [8 + serverIdentiferLength+ offset + 1 ]>>4) & 0x0F)+200;
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Sync type = " + SyncParams[i].SyncMode);

				SyncParams[i].ContentType  = new String(Notification, 8 + serverIdentiferLength+offset+2, 3, "US-ASCII");
	                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Content type = " + SyncParams[i].ContentType);

				int serverUriLength = Notification[8 +serverIdentiferLength+offset+2+3];
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Server uri length = " + serverUriLength);

				if (serverUriLength < 0 || 8 + serverIdentiferLength + offset + 6 + serverUriLength > Notification.length)
				{
				    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Invalid server uri length " + serverUriLength);
				    Error = SMS_ERR_EXTRACTING;
				    return;
				}

				// Retrieve Server Uri
				SyncParams[i].ServerUri  = new String(Notification, 8 + serverIdentiferLength+offset+6, serverUriLength, "US-ASCII");
	 		      if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Server uri = " +SyncParams[i].ServerUri);

				// sync type byte + content type (3 bytes) + uri length byte + uri
				offset=offset + 1 + 3 + 1 + serverUriLength;

			}
		     }
		}
		catch (UnsupportedEncodingException e)
		{
	            if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "UnsupportedEncodingException " , e);
			Error = SMS_ERR_EXTRACTING;
			return;
		}
	}
	else
 	{
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Invalid SAN 1.2 length " + a_Data.length);
	     Error = SMS_ERR_BAD_SIZE;
 	}
	return ;

    }
}
