package com.dalvato.sync.client.engine.engineserver;

/**
 * This class implements properties and static methods for the server parts
 */
public final class SRVENUM {

	/** SRVENUM.RETCODE */
	/**
	 * This class implements constants for return codes
	 */
	public static class RetCode {

		/** The operation was successfully completed. */
		public static final int OK = 0;

		/**
		 * Error codes are offsets above BASE so they never collide with OK (0). For example,
		 * NOT_FOUND = 0x1001 = 4097.
		 */
		public static final int BASE = 0x1000;

		/** The element was not found. */
		public static final int NOT_FOUND = BASE + 1;
	}

	/** SRVENUM.RETCODE */

	/** SRVENUM.ALERTMODE */
	/**
	 * This class implements constants and static methods for alert
	 * mode task described into HTTP packet.
	 */
	public static class AlertMode {

		/** Undefined or unknown task */
		public static final int TASK_UNDEFINED = 0;

		/**
		 * Flag bit that can be OR'd onto a sync mode. toSyncMode strips it by keeping only the low
		 * byte, so only modes up to 255 survive the round trip. For example, 200 | 0x200 = 712
		 * (0x2C8), and 712 & 0xFF = 200.
		 */
		public static final int AUTO_SYNC = 0x200;

		/** Client 2 way sync task */
		public static final int TASK_CLIENT_2WAY_SYNC = 200;

		/** Slow sync task */
		public static final int TASK_SLOW_SYNC = 201;

		/** Client 1 way sync task */
		public static final int TASK_CLIENT_1WAY_SYNC = 202;

		/** Client refresh sync */
		public static final int TASK_CLIENT_REFRESH_SYNC = 203;

		/** Server 1 way sync task */
		public static final int TASK_SERVER_1WAY_SYNC = 204;

		/** Server refresh sync task */
		public static final int TASK_SERVER_REFRESH_SYNC = 205;

		/** Server alert task (don't sync) */
		public static final int TASK_SERVER_ALERT = 206;

		/** Import sync task (new contact from the server in case of slow sync) */
		public static final int TASK_IMPORT_SYNC = 207;

		/** Suspend sync task */
		public static final int TASK_SUSPEND_SYNC = 224;

		/** Resume sync task */
		public static final int TASK_RESUME_SYNC = 225;

		/** A request to obtain the number of changes on a specific database */
		public static final int TASK_NUMBER_OF_CHANGES = 2000;

		/**
		 * A request to obtain the number of changes on a specific database + a
		 * map of mapping name of each changes
		 */
		public static final int TASK_GET = 2001;

		public static final int TASK_NEXT_MESSAGE = 222;

		public static final int DM_NEXT_MESSAGE = 1222;

		public static final int END_OF_DATA_NOT_RECEIVED = 223;

		/**
		 * Convert the Synchronization mode to a Slow sync mode
		 * 
		 * @param a_AlertMode
		 *            The Synchronization mode
		 * @return The slow Sync mode
		 */
		public static final int toSlowSync(int a_AlertMode) {
			// Modes without a slow counterpart, including modes that are already slow, are
			// returned unchanged.
			int ret = a_AlertMode;
			switch (a_AlertMode) {
			case TASK_CLIENT_2WAY_SYNC:
				ret = TASK_SLOW_SYNC;
				break;

			case TASK_CLIENT_1WAY_SYNC:
				ret = TASK_CLIENT_REFRESH_SYNC;
				break;

			case TASK_SERVER_1WAY_SYNC:
				ret = TASK_SERVER_REFRESH_SYNC;
				break;
			}
			return ret;
		}

		/**
		 * Check if the synchronization mode is a slow Sync mode
		 * 
		 * @param a_AlertMode
		 * @return <code>true</code> if Slow Sync mode, <code>false</code>
		 *         otherwise
		 */
		public static final boolean isSlowMode(int a_AlertMode) {
			// Import sync counts as slow along with the slow and refresh modes, while the 1-way
			// and 2-way modes do not.
			return ((a_AlertMode == TASK_SLOW_SYNC)
					|| (a_AlertMode == TASK_CLIENT_REFRESH_SYNC)
					|| (a_AlertMode == TASK_SERVER_REFRESH_SYNC) || (a_AlertMode == TASK_IMPORT_SYNC));
		}

		/**
		 * Check if the synchronization mode is an export Sync mode
		 * 
		 * @param a_AlertMode
		 * @return <code>true</code> if export Sync mode, <code>false</code>
		 *         otherwise
		 */
		public static final boolean isExportMode(int a_AlertMode) {
			// Only client-side modes count here. 2-way and slow sync are neither export nor
			// import.
			return ((a_AlertMode == TASK_CLIENT_REFRESH_SYNC) || (a_AlertMode == TASK_CLIENT_1WAY_SYNC));
		}

		/**
		 * Check if the synchronization mode is an import Sync mode
		 * 
		 * @param a_AlertMode
		 * @return <code>true</code> if import Sync mode, <code>false</code>
		 *         otherwise
		 */
		public static final boolean isImportMode(int a_AlertMode) {
			return ((a_AlertMode == TASK_SERVER_1WAY_SYNC) || (a_AlertMode == TASK_SERVER_REFRESH_SYNC));
		}

		/**
		 * Check if the synchronization mode has the auto-sync flag on
		 * 
		 * @param a_AlertMode
		 * @return <code>true</code> if auto-sync is on, <code>false</code>
		 *         otherwise
		 */
		public static final boolean isAutoSyncMode(int a_AlertMode) {
			boolean ret = false;
			// The flag alone is not enough; the stripped mode must also be a sync mode. 0x200 |
			// 200 = 712 gives true, but 0x200 | 224 = 736 strips to 224 (suspend), which is not a
			// sync mode, so the result is false.
			if ((a_AlertMode & AUTO_SYNC) != 0) {
				ret = isSyncMode(toSyncMode(a_AlertMode));
			}
			return ret;
		}

		/**
		 * Return the sync mode from a sync mode with the auto flags. For
		 * example, if the input flags is 0x200, the output flags is 0
		 * 
		 * @param a_AlertMode
		 * @return the synchronization mode corresponding to a given alert mode
		 */
		public static final int toSyncMode(int a_AlertMode) {
			int ret = a_AlertMode;
			// Values without the flag are returned untouched, high bits included, so 2000 stays
			// 2000.
			if ((a_AlertMode & AUTO_SYNC) != 0) {
				ret = (a_AlertMode & 0xFF);
			}
			return ret;
		}

		/**
		 * Check if a given mode is a synchronization mode
		 * 
		 * @param a_AlertMode
		 * @return <code>true</code> if sync mode, <code>false</code> otherwise
		 */
		public static final boolean isSyncMode(int a_AlertMode) {
			// Resume counts as a sync mode but suspend does not. A value still carrying AUTO_SYNC
			// gives false, so strip it with toSyncMode first.
			return ((a_AlertMode == TASK_CLIENT_2WAY_SYNC)
					|| (a_AlertMode == TASK_SLOW_SYNC)
					|| (a_AlertMode == TASK_CLIENT_1WAY_SYNC)
					|| (a_AlertMode == TASK_CLIENT_REFRESH_SYNC)
					|| (a_AlertMode == TASK_SERVER_1WAY_SYNC)
					|| (a_AlertMode == TASK_SERVER_REFRESH_SYNC)
					|| (a_AlertMode == TASK_IMPORT_SYNC) || (a_AlertMode == TASK_RESUME_SYNC));
		}

		/**
		 * Get the Modification rules according to the sync mode
		 * 
		 * @param a_AlertMode
		 *            The synchronization mode
		 * @return 2 both, 0 client rules, 1 server rules
		 * @see ModificationRule
		 */
		public static final int getModificationRule(int a_AlertMode) {
			// 2-way, slow, import, resume and unknown modes all allow changes on both sides.
			// Client modes give SERVER and server modes give CLIENT; these sets must stay in step
			// with isExportMode and isImportMode.
			int ret = ModificationRule.BOTH;
			switch (a_AlertMode) {
			case TASK_CLIENT_REFRESH_SYNC:
			case TASK_CLIENT_1WAY_SYNC:
				ret = ModificationRule.SERVER;
				break;

			case TASK_SERVER_REFRESH_SYNC:
			case TASK_SERVER_1WAY_SYNC:
				ret = ModificationRule.CLIENT;
				break;
			default:
				break;
			}
			return ret;
		}

		/**
		 * Modes not listed here, such as 206 or 2000, fall to the default text, which carries the
		 * number so the log still shows the raw value.
		 */
		public static final String toString(int a_AlertMode) {
			String str;
			switch (a_AlertMode) {
			case TASK_CLIENT_2WAY_SYNC:
				str = "TASK_CLIENT_2WAY_SYNC";
				break;

			case TASK_SLOW_SYNC:
				str = "TASK_SLOW_SYNC";
				break;

			case TASK_CLIENT_1WAY_SYNC:
				str = "TASK_CLIENT_1WAY_SYNC";
				break;

			case TASK_CLIENT_REFRESH_SYNC:
				str = "TASK_CLIENT_REFRESH_SYNC";
				break;

			case TASK_SERVER_1WAY_SYNC:
				str = "TASK_SERVER_1WAY_SYNC";
				break;

			case TASK_SERVER_REFRESH_SYNC:
				str = "TASK_SERVER_REFRESH_SYNC";
				break;

			case TASK_IMPORT_SYNC:
				str = "TASK_IMPORT_SYNC";
				break;

			case TASK_SUSPEND_SYNC:
				str = "TASK_SUSPEND_SYNC";
				break;

			case TASK_RESUME_SYNC:
				str = "TASK_RESUME_SYNC";
				break;

			default:
				str = "UNKNOWN MODE : " + a_AlertMode;
				break;
			}
			return str;
		}
	}

	/** SRVENUM.ALERTMODE */

	/** SRVENUM.MODIFICATIONRULE */
	public static class ModificationRule {

		/**
		 * These values are what getModificationRule returns and what its javadoc documents (0, 1,
		 * 2).
		 */
		public static final int CLIENT = 0;

		public static final int SERVER = 1;

		public static final int BOTH = 2;
	}

	/** SRVENUM.MODIFICATIONRULE */

	/** SRVENUM.LOGGER */
	public static class LOGGER {
		public final static int PARSER = 0;

		public final static int ENCODER = 1;

		public final static int COMPARISON = 2;

		public final static int CONNECTOR = 3;

		public final static int MAPPING = 4;

		public final static int SQL = 5;

		public final static int CONFIGURATION = 6;

		public final static int CORE = 7;
	}

	/** SRVENUM.LOGGER */

	/** SRVENUM.CHARSET */
	/**
	 * This class implements constants and static methods for charset
	 * used into HTTP packet.
	 */
	public static class CharSet {

		/**
		 * Also the result of parseInt for any name it does not recognise.
		 */
		public static final int CHARSET_NONE = 0;

		/** Charset UTF8 */
		public static final int CHARSET_UTF8 = 1;

		/** Charset ISO 8859-1 (ANSI) */
		public static final int CHARSET_ISO_8859_1 = 2;

		/**
		 * Convert a string to a charset number
		 * 
		 * @param a_CharsetString
		 *            charset into string format
		 * @return the charset
		 */
		public static int parseInt(String a_CharsetString) {
			int ret = CHARSET_NONE;

			// Matching is exact and case-sensitive, so "utf-8" gives CHARSET_NONE. A null name
			// throws NullPointerException.
			if (a_CharsetString.compareTo("UTF-8") == 0) {
				ret = CHARSET_UTF8;
			} else if (a_CharsetString.compareTo("ISO-8859-1") == 0) {
				ret = CHARSET_ISO_8859_1;
			}

			return ret;
		}

		/**
		 * Converts charset to a string
		 * 
		 * @param a_CharsetInteger
		 *            charset into number format
		 * @return the charset
		 */
		public static String toString(int a_CharsetInteger) {
			String ret;

			switch (a_CharsetInteger) {
			case CHARSET_NONE:
				// CHARSET_NONE prints as an empty string, while out-of-range values print
				// "UNKNOWN".
				ret = "";
				break;

			case CHARSET_ISO_8859_1:
				ret = "ISO-8859-1";
				break;

			case CHARSET_UTF8:
				ret = "UTF-8";
				break;

			default:
				ret = "UNKNOWN";
				break;
			}
			return ret;
		}
	}

	/** SRVENUM.CHARSET */

	/** SRVENUM. ENCODING */
	/**
	 * This class implements constants and static methods for
	 * encoding data used into HTTP packet.
	 */
	public static class EncodingField {

		/** no encoding */
		public static final int ENCODING_NONE = 0;

		/** quoted-printable encoding */
		public static final int ENCODING_QUOTED_PRINTABLE = 1;

		/** Base 64 encoding */
		public static final int ENCODING_BASE_64 = 2;

		/**
		 * Convert a string to a encoding number
		 * 
		 * @param a_EncodingString
		 *            encoding into string format
		 * @return the encoding
		 */
		public static int parseInt(String a_EncodingString) {
			int ret = ENCODING_NONE;

			// Unlike the charset names, encoding names are matched ignoring case. A null name
			// throws NullPointerException.
			if (a_EncodingString.equalsIgnoreCase("QUOTED-PRINTABLE")) {
				ret = ENCODING_QUOTED_PRINTABLE;
			} else if (a_EncodingString.equalsIgnoreCase("base64")) {
				ret = ENCODING_BASE_64;
			}

			return ret;
		}

		/**
		 * Converts encoding to a string
		 * 
		 * @param a_EncodingInteger
		 *            encoding into number format
		 * @return the encoding
		 */
		public static String toString(int a_EncodingInteger) {
			String ret;

			switch (a_EncodingInteger) {
			case ENCODING_NONE:
				ret = "";
				break;

			case ENCODING_BASE_64:
				ret = "BASE-64";
				break;

			case ENCODING_QUOTED_PRINTABLE:
				ret = "QUOTED-PRINTABLE";
				break;

			default:
				ret = "UNKNOWN";
				break;
			}
			return ret;
		}
	}

	/** SRVENUM. ENCODING */

	/** SRVENUM.TAGTYPE */
	/**
	 * This class implements constants and static methods for
	 * XVarient type
	 */
	public static class TagType {

		/** return the XVarient for a given string */
		public static int parseInt(String a_Str) {
			// Names are matched exactly and case-sensitively; anything else gives TYPE_UNKNOWN. A
			// null name throws NullPointerException.
			int ret = TYPE_UNKNOWN;

			if (a_Str.compareTo("STRING") == 0) {
				ret = TYPE_STRING;
			} else if (a_Str.compareTo("DATE") == 0) {
				ret = TYPE_DATE;
			} else if (a_Str.compareTo("INTEGER") == 0) {
				ret = TYPE_INTEGER;
			} else if (a_Str.compareTo("RRULE") == 0) {
				ret = TYPE_RRULE;
			} else if (a_Str.compareTo("PRIORITY") == 0) {
				ret = TYPE_PRIORITY;
			} else if (a_Str.compareTo("CLASS") == 0) {
				ret = TYPE_CLASS;
			} else if (a_Str.compareTo("UNTIMED") == 0 || a_Str.compareTo("UNITMED") == 0) {
				ret = TYPE_UNTIMED;
			} else if (a_Str.compareTo("PREFERRED") == 0) {
				ret = TYPE_PREFERRED;
			} else if (a_Str.compareTo("MAPPING") == 0) {
				ret = TYPE_MAPPING;
			}else if (a_Str.compareTo("PHONE") == 0) {
				ret = TYPE_PHONE;
			}
			return ret;
		}

		/** return the string for a given XVarient */
		public static String toString(int a_Type) {
			String ret;

			switch (a_Type) {
			case TYPE_STRING:
				ret = "STRING";
				break;

			case TYPE_DATE:
				ret = "DATE";
				break;

			case TYPE_INTEGER:
				ret = "INTEGER";
				break;

			case TYPE_RRULE:
				ret = "RRULE";
				break;

			case TYPE_PRIORITY:
				ret = "PRIORITY";
				break;

			case TYPE_CLASS:
				ret = "CLASS";
				break;

			case TYPE_UNTIMED:
				ret = "UNTIMED";
				break;

			case TYPE_PREFERRED:
				ret = "PREFERRED";
				break;

			case TYPE_MAPPING:
				ret = "MAPPING";
				break;

			case TYPE_PHONE:
				ret = "PHONE";
				break;

			default:
				ret = "UNKNOWN";
			}

			return ret;
		}

		/** UNKNOWN VARIENT */
		public static final int TYPE_UNKNOWN = 0;

		/** STRING VARIENT */
		public static final int TYPE_STRING = 1;

		/** DATE VARIENT */
		public static final int TYPE_DATE = 2;

		/** INTEGER VARIENT */
		public static final int TYPE_INTEGER = 3;

		/** RRULE VARIENT */
		public static final int TYPE_RRULE = 4;

		/** PRIORITY VARIENT */
		public static final int TYPE_PRIORITY = 5;

		/** CLASS VARIENT */
		public static final int TYPE_CLASS = 6;

		/** UNTIMED VARIENT */
		public static final int TYPE_UNTIMED = 7;

		/** PREFERRED VARIENT */
		public static final int TYPE_PREFERRED = 8;

		/** MAPPING VARIENT */
		public static final int TYPE_MAPPING = 9;

		/** PHONE VARIENT */
		public static final int TYPE_PHONE = 10;
	}

	/** SRVENUM.TAGTYPE */

	/**
	 * SRVENUM.FIELD_OPERATION pour l'algo de comparaison
	 */
	public static class Operation {

		public final static String toString(int a_operation) {
			// An unknown operation, including UNDEFINE, gives null.
			String value = null;

			switch (a_operation) {
			case NUMBER.EQUAL:
				value = STRING.EQUAL;
				break;

			case NUMBER.CONTAINT:
				value = STRING.CONTAINT;
				break;

			case NUMBER.START_WITH:
				value = STRING.START_WITH;
				break;

			}
			return value;
		}

		public final static int parseInt(String a_operation) {
			// An unrecognised name gives 0, which is NUMBER.UNDEFINE. A null name throws
			// NullPointerException.
			int operation_value = 0;

			if (a_operation.equalsIgnoreCase(Operation.STRING.CONTAINT) == true) {
				operation_value = Operation.NUMBER.CONTAINT;

			} else if (a_operation
					.equalsIgnoreCase(Operation.STRING.START_WITH) == true) {
				operation_value = Operation.NUMBER.START_WITH;

			} else if (a_operation.equalsIgnoreCase(Operation.STRING.EQUAL) == true) {
				operation_value = Operation.NUMBER.EQUAL;
			}

			return operation_value;
		}

		public final static boolean match(String a_value, String a_tested,
				int a_operation) {
			boolean ret = false;
			// An unknown operation never matches.
			switch (a_operation) {
			case NUMBER.EQUAL:
				// Only EQUAL ignores case; CONTAINT and START_WITH compare case-sensitively.
				ret = a_value.equalsIgnoreCase(a_tested);
				break;

			case NUMBER.CONTAINT:
				// Without a '*' this is a plain, case-sensitive substring test; lastIndexOf != -1
				// holds exactly when the substring occurs anywhere.
				if (a_tested.indexOf('*') == -1) {
					ret = a_value.lastIndexOf(a_tested) != -1;
				} else {
					// turn the '*' wildcard pattern into a regular expression
					a_tested = a_tested.replaceAll("\\.", "\\\\.").replaceAll(
							"\\*", "\\.\\*");
					// String.matches needs the whole value to match, hence the outer ".*" on both
					// sides. For example, ".*.*br.*.*" matches "abricot".
					ret = a_value.matches(".*" + a_tested + ".*");
				}
				break;

			case NUMBER.START_WITH:
				ret = a_value.startsWith(a_tested);
				break;
			}
			return ret;
		}

		public static class STRING {

			public final static String EQUAL = "equals";

			public final static String CONTAINT = "contains";

			public final static String START_WITH = "starts-with";
		}

		public static class NUMBER {

			/** no operator */
			public final static int UNDEFINE = 0;

			/** equal (strings may be uppercase) @result 1=1, Toto = TOTO */
			public final static int EQUAL = 1;

			/** starts-with @result abricot = abr */
			public final static int START_WITH = 2;

			/**
			 * contains (tested string may contain
			 * with *) @result abricot = "*br*" or "*ri*"
			 */
			public final static int CONTAINT = 3;
		}
	}

	// FIELD_OPERATION

	/**
	 * Class IdentifierRules
	 * 
	 * This class implements constants for the device identifier rules
	 * 
	 */
	public static class IdentifierRules {

		/** do not use rules */
		public static final int UNDEFINE = 0;

		/** rule used 'Manufacturer' */
		public static final int MANUFACTURER = 1;

		/** rule used 'Model' */
		public static final int MODEL = 2;

		/** rule 'Software' */
		public static final int SOFTWARE = 3;

		/**
		 * get the string Identifier rule corresponding to the identifier rule type
		 */
		public static String toString(int a_IdentityRule) {
			// UNDEFINE has its own text; any other unlisted value gives "unknown".
			switch ( a_IdentityRule ) {
			case MANUFACTURER:
				return "manufacturer";
			case MODEL:
				return "model";
			case SOFTWARE:
				return "software";
			case UNDEFINE:
				return "undefine";
			}
			return "unknown";
		}
	}

	/**
	 * Class Matrix
	 * 
	 * This class implements static methods for the different order
	 * matrix rules
	 */
	public static class Matrix {		
		/** get the matrix type by his name; always returns 0 */
		public static int parseInt(int matrixType, String ruleName) {
			return 0;
		}
	}

	/**
	 * Class Conflict Rules
	 * 
	 * This class implements constants and static methods for the conflict
	 * rules, for rule and sub rule (for merge)
	 */
	public static class ConflictRules {

		/** undefined rule */
		public static final int CONFLICT_UNDEF = 0;

		public static final int CONFLICT_SERVER = 1;

		public static final int CONFLICT_CLIENT = 2;

		public static final int CONFLICT_DATE_SERVER = 3;

		public static final int CONFLICT_DATE_CLIENT = 4;

		public static final int CONFLICT_MERGE_SERVER = 5;

		public static final int CONFLICT_MERGE_CLIENT = 6;

		public static final int CONFLICT_MERGE_DATE_SERVER = 7;

		public static final int CONFLICT_MERGE_DATE_CLIENT = 8;

		public static final int CONFLICT_DUPLICATE = 9;

		public static final int CONFLICT_DO_NOTHING = 10;

		public static final int CONFLICT_MERGE_DUPLICATE = 11;

		/**
		 * One more than the highest rule value (11), so it counts the rules 0 to 11, UNDEF
		 * included. It must be raised when a rule is added.
		 */
		public static final int CONFLICT_COUNT = 12;

		/** get the conflict rule for a given string ("MERGE" is MERGE_DATE_CLIENT) */
		public static int parseInt(String a_rule) {
			// Null and unrecognised names both give CONFLICT_UNDEF. Matching is case-sensitive.
			int val = CONFLICT_UNDEF;

			if (a_rule == null) {
				return val;
			}

			if (a_rule.compareTo("MERGE") == 0) {
				// "MERGE" is an alias, so toString prints it back as "MERGE_DATE_CLIENT".
				val = CONFLICT_MERGE_DATE_CLIENT;

			} else if (a_rule.compareTo("MERGE_SERVER") == 0) {
				val = CONFLICT_MERGE_SERVER;

			} else if (a_rule.compareTo("MERGE_CLIENT") == 0) {
				val = CONFLICT_MERGE_CLIENT;

			} else if (a_rule.compareTo("MERGE_DATE_SERVER") == 0) {
				val = CONFLICT_MERGE_DATE_SERVER;

			} else if (a_rule.compareTo("MERGE_DATE_CLIENT") == 0) {
				val = CONFLICT_MERGE_DATE_CLIENT;

			} else if (a_rule.compareTo("SERVER") == 0) {
				val = CONFLICT_SERVER;

			} else if (a_rule.compareTo("CLIENT") == 0) {
				val = CONFLICT_CLIENT;

			} else if (a_rule.compareTo("DATE_SERVER") == 0) {
				val = CONFLICT_DATE_SERVER;

			} else if (a_rule.compareTo("DATE_CLIENT") == 0) {
				val = CONFLICT_DATE_CLIENT;

			} else if (a_rule.compareTo("DUPLICATE") == 0) {
				val = CONFLICT_DUPLICATE;

			} else if (a_rule.compareTo("MERGE_DUPLICATE") == 0) {
				val = CONFLICT_MERGE_DUPLICATE;

			} else if (a_rule.compareTo("DO_NOTHING") == 0) {
				val = CONFLICT_DO_NOTHING;
			}

			return val;
		}

		/**
		 * get the string for all conflict rules
		 * 
		 * @param a_intVal
		 *            the intger value of the rule
		 * @return the String value of the rule
		 */
		public static String toString(int a_intVal) {
			// CONFLICT_UNDEF and any out-of-range value both print "UNDEFINE".
			String val = "UNDEFINE";

			switch (a_intVal) {
			case CONFLICT_MERGE_SERVER:
				val = "MERGE_SERVER";
				break;

			case CONFLICT_MERGE_CLIENT:
				val = "MERGE_CLIENT";
				break;

			case CONFLICT_MERGE_DATE_SERVER:
				val = "MERGE_DATE_SERVER";
				break;

			case CONFLICT_MERGE_DATE_CLIENT:
				val = "MERGE_DATE_CLIENT";
				break;

			case CONFLICT_SERVER:
				val = "SERVER";
				break;

			case CONFLICT_CLIENT:
				val = "CLIENT";
				break;

			case CONFLICT_DATE_SERVER:
				val = "DATE_SERVER";
				break;

			case CONFLICT_DATE_CLIENT:
				val = "DATE_CLIENT";
				break;

			case CONFLICT_DUPLICATE:
				val = "DUPLICATE";
				break;

			case CONFLICT_DO_NOTHING:
				val = "DO_NOTHING";
				break;

			case CONFLICT_MERGE_DUPLICATE:
				val = "MERGE_DUPLICATE";
				break;
			}
			return val;
		}

		/** Convert a dated rule to its untimed equivalent; untimed rules are kept */
		public static int toUntimedConflict(int a_rule) {
			// Each dated rule maps to the same rule without the date. CONFLICT_UNDEF and
			// out-of-range values fall to the default and give CONFLICT_UNDEF.
			int newRule = a_rule;
			switch (a_rule) {
			case CONFLICT_SERVER:
			case CONFLICT_CLIENT:
			case CONFLICT_MERGE_SERVER:
			case CONFLICT_MERGE_CLIENT:
			case CONFLICT_DUPLICATE:
			case CONFLICT_DO_NOTHING:
			case CONFLICT_MERGE_DUPLICATE:
				break;

			case CONFLICT_DATE_SERVER:
				newRule = CONFLICT_SERVER;
				break;

			case CONFLICT_DATE_CLIENT:
				newRule = CONFLICT_CLIENT;
				break;

			case CONFLICT_MERGE_DATE_SERVER:
				newRule = CONFLICT_MERGE_SERVER;
				break;

			case CONFLICT_MERGE_DATE_CLIENT:
				newRule = CONFLICT_MERGE_CLIENT;
				break;

			default:
				newRule = CONFLICT_UNDEF;
				break;
			}
			return newRule;
		}

	}

	/** Time reference used when sending dates */
	public static class TimeRules {

		public static final int SendGmt = 0;

		public static final int SendLocal = 1;
	}

	/**
	 * @class ComparisonLevel
	 * 
	 *        This class implements constants and static methods for
	 *        the comparison level of one mapping
	 */
	public static class ComparisonLevel {

		/** 0 indicates no check level fo the current mapping */
		public final static int None = 0;

		/** 1 indicates a high check of the rule */
		public final static int High = 1;

		/** 2 indicates a medium check of the rule */
		public final static int Medium = 2;

		/** 3 indicates a low check of the rule */
		public final static int Low = 3;

		/**
		 * return the check level of the current mapping from the string format
		 * to the int equivalent
		 * 
		 * @param a_level
		 * @return the level, Low when the string is unknown
		 */
		public static int parseInt(String a_level) {
			// Unknown names fall back to Low. Matching is case-sensitive, so "High" also gives
			// Low, and a null name throws NullPointerException.
			int level = Low;
			if (a_level.compareTo("high") == 0) {
				level = High;

			} else if (a_level.compareTo("low") == 0) {
				level = Low;

			} else if (a_level.compareTo("medium") == 0) {
				level = Medium;
			}
			return level;
		}
	}

	/** End Class ComparisonLevel */

	public static final String DEVICES_FOLDER = "";

	public static final String FILENAME = "voxsync-server.xml";

	/** Default SAX parser to use */
	public final static String SAX_PARSER = "org.apache.xerces.parsers.SAXParser";

}
