/*
 * Classifies an SMS body by its leading four-character signature and decodes alert and
 * usage-stimulation messages into public fields that callers read after parse returns. parse
 * stores the body, setCurrentMessage sets mMessageType, and processCurrentMessage dispatches on
 * that type. Alerts are read as text made of hex and decimal fields, with a character offset that
 * advances past each field. Stimulations are first converted from hex to bytes and read through a
 * Tokenizer whose position advances with each field. Results stay in the fields until a later call
 * overwrites them.
 */
package com.dalvato.service;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.UnsupportedEncodingException;

public class BVoxSmsParser {

	/**
	 * Filled only by alert parsing. Bound iteration by mConnectorSyncSize, which is reset to 0
	 * when an alert fails, rather than by the array length.
	 */
	public BConnectorSync mConnectorSync[];
	public int mConnectorSyncSize;
	private String mCurrentMessage;
	/**
	 * Bitmask of the database ids from the last stimulation message.
	 */
	public int mDbIds;
	/**
	 * True when the last body was recognized as an alert or stimulation of a supported version.
	 */
	public boolean mIsVoxSms;
	public int mMessageType;

	/**
	 * One of the SMS_STIMULATION_TYPE_ values; left unchanged when the type byte is unknown.
	 */
	public int mStimulationType;

	/**
	 * A null body returns before mIsVoxSms is cleared, so every field keeps the value from the
	 * previous call.
	 */
	public void parse(String messageBody) {

		if (messageBody == null) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "messageBody is null");
			}
			return;
		} else {
			mCurrentMessage = messageBody;
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "messageBody length : "
						+ mCurrentMessage.length());
			}
		}
		// Cleared before classification so that an unrecognized or short body reports false.
		mIsVoxSms = false;
		setCurrentMessage();
		if (mMessageType != -1) {
			processCurrentMessage();
		}
	}

	private void setCurrentMessage() {
		// Defaults to TYPE_SMS_UNKNOWN. A body shorter than four characters, or one with an
		// unknown signature, keeps this value, and parse then skips processing.
		mMessageType = -1;

		if ((mCurrentMessage != null)
				&& (mCurrentMessage.length() >= SmsSignatures.SIZE)) {
			final String signature = mCurrentMessage.substring(0,
					SmsSignatures.SIZE);
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "BVoxSmsParser - setCurrentMessage signature is : "
						+ signature);
			}
			// Matching is case-insensitive, so lowercase hex digits in the signature are accepted.
			if (signature.equalsIgnoreCase(SmsSignatures.ALERT)) {
				mMessageType = TYPE_SMS_ALERT;

			} else if (signature.equalsIgnoreCase(SmsSignatures.SETTINGS)) {
				mMessageType = TYPE_SMS_SETTINGS;
			} else if (signature.equalsIgnoreCase(SmsSignatures.FORMAT)) {
				mMessageType = TYPE_SMS_FORMAT;
			} else if (signature.equalsIgnoreCase(SmsSignatures.STIMULATION)) {
				mMessageType = TYPE_SMS_STIMULATION;
			}
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "the message type is " + mMessageType);
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "Error the message type is -1");
			}
		}
	}

	public void processCurrentMessage() {

		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", "processCurrentMessage");
		}

		// Any parse error, such as a non-numeric field or a body too short, is swallowed here.
		// Fields already written keep their values, except that a failed alert reports no connectors.
		try { // Parsing of incoming SMS
			// Settings and format messages are classified but fall to the default branch, so only
			// alert and stimulation bodies set fields.
			switch (mMessageType) {
			case TYPE_SMS_ALERT:
				parseSmsAlert(mCurrentMessage);

				break;
			case TYPE_SMS_STIMULATION:
				parseSmsStimulation(mCurrentMessage);
				break;
			default:
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", "SMS type not supported");
				}
				break;
			}
		} catch (Exception e) {
			if (mMessageType == TYPE_SMS_ALERT) {
				mConnectorSyncSize = 0;
			}
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "Can not parse SMS", e);
			}
		}
	}

	/**
	 * The layout in characters is: signature (4), version (6), command (2, decimal), connector
	 * count (2, decimal), then for each connector an id (8, hex), a sync mode (8, decimal), a
	 * parameter length (2, hex) and the parameter; the last two characters hold the end field.
	 * Out-of-range substrings or non-numeric fields throw, and processCurrentMessage handles the
	 * exception.
	 */
	protected void parseSmsAlert(String sMessage) {

		int nPos = 0;
		int nSize;
		int syncMode;
		int synchronizationCommand;
		String connectorIdString;
		int smsDbId;
		int connectorSendSync;

		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", "Parsing SMS alert");
		}

		// Reset first so that an early return leaves no connectors reported.
		mConnectorSyncSize = 0;
		nPos += SmsSignatures.SIZE;

		// check minimum size of sms
		if (sMessage.length() < SmsVersions.SIZE) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "BVoxSanParser - parseSmsAlert : wrong size");
			}
			return;
		}

		// check version number is 1.1
		if (sMessage.substring(nPos, nPos + SmsVersions.SIZE).equals(
				SmsVersions.V1_1)) {
			nPos += SmsVersions.SIZE;

			// the message must finish with the end character
			if (Integer.parseInt(sMessage.substring(
					sMessage.length() - SmsValues.END_SIZE, sMessage.length())) == 0) {
				// retrieve the synchronization command
				synchronizationCommand = Integer.parseInt(sMessage.substring(
						nPos, nPos + SmsAlertCommands.SIZE));
				nPos += SmsAlertCommands.SIZE;
				// map the synchronization command to a sync mode
				switch (synchronizationCommand) {
				// The command is parsed as decimal and must equal exactly one flag. For example
				// "08" gives 8 and TWO_WAY_SYNC, while a combined value such as "03" falls to
				// NOT_SET.
				case SmsAlertCommands.BACKUP:
					syncMode = SmsAlertSyncModes.ONE_WAY_CLIENT;
					break;
				case SmsAlertCommands.RESTORE:
					syncMode = SmsAlertSyncModes.ONE_WAY_SERVER;
					break;
				case SmsAlertCommands.SLOW_SYNC:
					syncMode = SmsAlertSyncModes.SLOW_SYNC;
					break;
				case SmsAlertCommands.FAST_SYNC:
					syncMode = SmsAlertSyncModes.TWO_WAY_SYNC;
					break;
				default:
					syncMode = SmsAlertSyncModes.NOT_SET;
				}

				// retrieve the number of connector to synchronize
				mConnectorSyncSize = Integer.parseInt(sMessage.substring(nPos,
						nPos + SmsAlertsSizes.CONNECTOR_NUMBER));
				nPos += SmsAlertsSizes.CONNECTOR_NUMBER;

				// A count of zero means all connectors: one entry is built with the combined ALL
				// id and the command's sync mode, and no per-connector fields are read.
				if (mConnectorSyncSize == 0) {
					mConnectorSyncSize = 1;
					mConnectorSync = new BConnectorSync[mConnectorSyncSize];
					mConnectorSync[0] = new BConnectorSync();
					mConnectorSync[0].connectorId = SmsAlertConnectorsIds.ALL;
					mConnectorSync[0].syncMode = syncMode;
					mConnectorSync[0].connectorDataType = 0;
					mConnectorSync[0].connectorParamLength = 0;
				} else {
					mConnectorSync = new BConnectorSync[mConnectorSyncSize];

					for (connectorSendSync = 0; connectorSendSync < mConnectorSyncSize; connectorSendSync++) {
						mConnectorSync[connectorSendSync] = new BConnectorSync();

						// retrieve the connector id
						connectorIdString = sMessage.substring(nPos, nPos
								+ SmsAlertsSizes.SYNC_MODE);
						// The 8-character id is hex. A value above 7FFFFFFF exceeds int range, so
						// parseInt throws and the whole alert is dropped with a count of 0.
						smsDbId = Integer.parseInt(connectorIdString, 16);
						mConnectorSync[connectorSendSync].connectorId = smsDbId;
						nPos += SmsAlertsSizes.SYNC_MODE;

						// retrieve the synchronization mode
						// Synchronisation mode is specific per connector,
						// retrieve it first from the SMS if it exists
						smsDbId = Integer.parseInt(sMessage.substring(nPos, nPos
								+ SmsAlertsSizes.SYNC_MODE));
						nPos += SmsAlertsSizes.SYNC_MODE;
						// or finally use general/common synchronisation mode
						if (smsDbId != 0) {
							// A non-zero per-connector mode overrides the command-derived one;
							// zero means the common mode is used.
							mConnectorSync[connectorSendSync].syncMode = smsDbId;
						} else {
							mConnectorSync[connectorSendSync].syncMode = syncMode;
						}

						// retrieve the connector parameter length
						nSize = Integer.parseInt(sMessage.substring(nPos, nPos
								+ SmsAlertsSizes.PARAM_LENGTH), 16);
						// Example: "85" is 0x85; masking the top bit gives 5 bytes, and doubling
						// gives 10 hex characters of parameter.
						nSize &= 0x7F;
						nSize *= 2; // the number is the number of bytes and one
						// byte is 2 chars for an hex code
						mConnectorSync[connectorSendSync].connectorParamLength = nSize;
						nPos += SmsAlertsSizes.PARAM_LENGTH;

						// the connector parameter itself
						mConnectorSync[connectorSendSync].connectorParam = sMessage
								.substring(nPos, nPos + nSize);
						nPos += nSize;
					}
				}
			}
			// Set once the version matches, whether or not the end field parsed as zero, because
			// it sits outside that check.
			mIsVoxSms = true;
		}
	}

	/**
	 * Unlike alerts, the whole body is converted to bytes first, so each field below is counted in
	 * bytes: 2 signature bytes, 3 version bytes compared as text, 1 type byte, 1 count byte and 4
	 * bytes per id. Throws on invalid hex or when a read passes the end of the array.
	 */
	public void parseSmsStimulation(String a_Message) throws Exception {
		final byte[] message = hexStringToBytesArray(a_Message);
		final Tokenizer tokenizer = new Tokenizer(message);
		int stimulationType;
		int dbCount;

		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", "Parsing SMS usage stimulation");
		}

		// The last two characters must be exactly END, compared case-sensitively; otherwise no
		// field is changed.
		if (a_Message.regionMatches(false, a_Message.length()
				- SmsValues.END_SIZE, SmsValues.END, 0, SmsValues.END_SIZE)) {
			// Skip signature
			tokenizer.incrementPos(SmsSignatures.STIMULATION.length() / 2);

			// The version is hex-decoded bytes read as UTF-8 text, so it must decode to exactly
			// the three characters of V1_0.
			if (tokenizer.nextString(SmsVersionsBinary.SIZE).equals(
					SmsVersionsBinary.V1_0)) {
				stimulationType = tokenizer.nextInteger(SmsStimulationTypes.SIZE);

				// Set before the switch so that the default case can clear it for an unknown type
				// byte.
				mIsVoxSms = true;

				switch (stimulationType) {
				case SmsStimulationTypes.USER_INACTIVITY:
					mStimulationType = SMS_STIMULATION_TYPE_USER_INACTIVITY;
					break;
				case SmsStimulationTypes.NEVER_USED:
					mStimulationType = SMS_STIMULATION_TYPE_NEVER_USED;
					break;
				case SmsStimulationTypes.NON_USAGE:
					mStimulationType = SMS_STIMULATION_TYPE_NON_USAGE;
					break;
				default:
					mIsVoxSms = false;
					break;
				}

				dbCount = tokenizer.nextInteger(SmsStimulationSizes.DB_COUNT);
				// Cleared even when dbCount is zero, so a message with no ids yields 0.
				this.mDbIds = 0;
				for (int i = 0; i < dbCount; ++i) {
					// The ids of this message are ORed into a bitmask. For example, 1 and 4 give 5.
					this.mDbIds |= tokenizer.nextInteger(SmsStimulationDbIds.SIZE);
				}
			}
		}
	}

	/**
	 * An odd-length string drops its last character, since the array holds length / 2 bytes.
	 */
	public byte[] hexStringToBytesArray(String theHexString) {
		byte[] theResult = new byte[theHexString.length() / 2];

		for (int i = 0; i + 2 <= theHexString.length(); i += 2) {
			theResult[i / 2] = hexStringToByte(theHexString.substring(i, i + 2));
		}

		return theResult;
	}

	public byte hexStringToByte(String theByteHexString) {
		// Values above 7F wrap on the narrowing cast; for example "FF" gives 255 and then the byte
		// -1. Non-hex input throws NumberFormatException.
		return (byte) Integer.parseInt(theByteHexString, 16);
	}

	private static final String TAG = "BVoxSmsParser - ";

	/**
	 * Each of these is compared against the first SIZE characters of the body.
	 */
	public static class SmsSignatures {
		public static final int SIZE = 4;

		public static final String SETTINGS = "0051";
		public static final String ALERT = "004F";
		public static final String FORMAT = "0053";
		public static final String STIMULATION = "0055";
	}

	public static class SmsVersions {
		public static final int SIZE = 6;

		public static final String V1_0 = "312E30"; // "1.0" Ascii string
		public static final String V1_1 = "312E31"; // "1.1" Ascii string
	}

	/**
	 * Compared after hex decoding, so SIZE counts bytes rather than characters.
	 */
	public static class SmsVersionsBinary {
		public static final String V1_0 = "1.0";
		public static final int SIZE = 3;
	}

	/**
	 * connectorParamLength counts hex characters of connectorParam, which is twice the byte count
	 * sent in the SMS.
	 */
	public static class BConnectorSync {
		public int connectorDataType;
		public long connectorId;
		protected String connectorParam;
		protected int connectorParamLength;
		public int syncMode;
	}

	public static class SmsValues {
		public static final String END = "00";
		public static final int END_SIZE = END.length();
	}

	public static class SmsAlertSyncModes {
		/**
		 * uint8 SyncMode defines the sync mode to use with the connector
		 */
		public static final int NOT_SET = 0;
		public static final int TWO_WAY_SYNC = 1;
		public static final int SLOW_SYNC = 2;
		public static final int ONE_WAY_CLIENT = 3;
		public static final int REFRESH_CLIENT = 4;
		public static final int ONE_WAY_SERVER = 5;
		public static final int REFRESH_SERVER = 6;
		public static final int OWNER_SYNC = 7;
		public static final int IMPORT_SYNC = 8;
	}

	/**
	 * ALL is the OR of the distinct ids: 0x7 | 0x2000 | 0x4000 | 0x8000 = 0xE007.
	 */
	public static class SmsAlertConnectorsIds {
		public static final int SIZE = 8;
		public static final long ALL = 0x0000E007;
		public static final long CONTACT = 0x00000001;
		public static final long EVENT = 0x00000002;
		public static final long TASK = 0x00000004;
		public static final long PHOTO = 0x00002000;
		public static final long FILE = 0x00002000; // photo and file have same id
		public static final long VIDEO = 0x00004000;
		public static final long MUSIC = 0x00008000;
	}

	public static class SmsAlertCommands {
		/**
		 * uint8 SynchronizationCommand (bits) defines the synchronization
		 * command from server to HL
		 */
		public static final int SIZE = 2;
		public static final int NONE = 0;
		public static final int BACKUP = 0x01;
		public static final int RESTORE = 0x02;
		public static final int SLOW_SYNC = 0x04;
		public static final int FAST_SYNC = 0x08;
	}

	/**
	 * These sizes count characters of the text body; SYNC_MODE also serves as the width of each
	 * connector id.
	 */
	public static class SmsAlertsSizes {
		public static final int CONNECTOR_NUMBER = 2;
		public static final int SYNC_MODE = 8;
		public static final int PARAM_TYPE = 1;
		public static final int PARAM_LENGTH = 2;
		public static final int END_CHARACTER = 2;
	}

	public static final int TYPE_SMS_SETTINGS = 0;
	public static final int TYPE_SMS_ALERT = 1;
	public static final int TYPE_SMS_FORMAT = 2;
	public static final int TYPE_SMS_STIMULATION = 3;
	public static final int TYPE_SMS_UNKNOWN = -1;
	public static final int SMS_STIMULATION_TYPE_USER_INACTIVITY = 1;
	public static final int SMS_STIMULATION_TYPE_NEVER_USED = 2;
	public static final int SMS_STIMULATION_TYPE_NON_USAGE = 3;

	public static class SmsStimulationTypes {
		public static final int SIZE = 1;
		public static final int USER_INACTIVITY = 0;
		public static final int NEVER_USED = 1;
		public static final int NON_USAGE = 2;
	}

	public static class SmsStimulationDbIds {
		public static final int SIZE = 4; // bytes
		public static final int CONTACT = 0x00000001;
		public static final int EVENT = 0x00000002;
		public static final int TASK = 0x00000004;
		public static final int PHOTO = 0x00002000;
		public static final int VIDEO = 0x00004000;
		public static final int MUSIC = 0x00008000;
	}

	public static class SmsStimulationSizes {
		public static final int SIGNATURE = 2;
		public static final int DB_COUNT = 1;
	}

	/**
	 * Reads big-endian fields from a byte array at a moving position. There is no bounds check, so
	 * a read past the end throws ArrayIndexOutOfBoundsException.
	 */
	private static class Tokenizer {
		private final byte[] _message;
		private int _pos;

		public Tokenizer(byte[] a_Message) {
			_message = a_Message;
			_pos = 0;
		}

		public void incrementPos(int a_Size) {
			_pos += a_Size;
		}

		public int nextInteger(int a_Size) {
			int result = 0;

			for (int i = _pos; i < _pos + a_Size; ++i) {
				// Example: bytes 01 02 with size 2 give 0x01, shifted to 0x100, then 0x102 (258);
				// the shift is skipped after the last byte.
				result |= _message[i] & 0xFF;
				if (i < _pos + a_Size - 1) {
					result = result << 8;
				}
			}
			_pos += a_Size;
			return result;
		}

		public String nextString(int a_Size) throws UnsupportedEncodingException {
			String result = new String(_message, _pos, a_Size, "UTF-8");
			_pos += a_Size;
			return result;
		}

		public boolean nextBoolean(int a_Size) {
			// Only the first byte is tested, though a_Size bytes are skipped.
			boolean result = (_message[_pos] != 0);
			_pos += a_Size;
			return result;
		}
	}
}
