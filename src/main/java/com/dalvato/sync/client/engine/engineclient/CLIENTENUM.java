package com.dalvato.sync.client.engine.engineclient;

/**
 * Class for Sync enumerations. These enumerations can be used by external
 * applications to communicate values to methods.
 */
public final class CLIENTENUM {
    // **************************************************************************
    // INNER CLASSES
    // **************************************************************************
    /**
     * Class for the different return codes that can be raised by the Sync
     * engine client. Note that in fact we use HTTP status codes for some cases.
     */
    public static class RetCode {
        /**
         * Identifies the start of the group of sync return codes in the range
         * of 0x2000 - 0x20ff.
         */
        public final static int BASE = 0x2000;
        /**
         * Sync process completed successfully
         */
        public final static int OK = 0x0;
        /**
         * Unidentified error occurred.
         */
        public static final int INTERNAL = BASE + 2;
        /**
         * The OME client runs out of memory and couldn't complete the
         * synchronization.
         */
        public static final int NOT_ENOUGH_MEMORY = BASE + 3;
        /**
         * The synchronization process was stopped. Synchronization is cancelled
         */
        public static final int STOPPED = BASE + 5;
        /**
         * Client request contained missing or invalid data.
         */
        public static final int BAD_REQUEST = BASE + 7;
        /**
         * Invalid database name.
         */
        public static final int DATABASE_NOT_FOUND = BASE + 9;
        /**
         * Server returned an error on command (if only one command is
         * executed).
         */
        public static final int COMMAND_FAILED = BASE + 8;
        /**
         * Login is missing in the synchronization configuration.
         */
        public static final int LOGIN_MISSING = BASE + 10;
        /**
         * Password is missing in the synchronization configuration.
         */
        public static final int PWD_MISSING = BASE + 11;
        /**
         * URL is missing in the synchronization configuration.
         */
        public static final int URL_MISSING = BASE + 12;
        /**
         * Bad authentication (invalid login/password).
         */
        public static final int BAD_AUTHENTICATION = BASE + 17;
        /**
         * Synchronization can't be done (server not responding or bad url ?).
         */
        public static final int NO_RESPONSE = BASE + 19;
        /**
         * OME server can't found the device.
         */
        public static final int UNKNOWN_DEVICE = BASE + 18;
        /**
         * Bad URL.
         */
        public static final int BAD_URL = BASE + 13;
        /**
         * Forbidden access.
         */
        public static final int FORBIDDEN = BASE + 14;
        /**
         * No revision date between the server and client (for example, the
         * mapping file associated with this data was lost).
         */
        public static final int NO_REVISION_DATE = BASE + 15;
        /**
         * Client database receives too much items from server and can't store
         * them.
         */
        public static final int DATABASE_CLIENT_FULL = BASE + 20;
        /**
         * Server error.
         */
        public static final int SERVER = BASE + 21;
        /**
         * Client database doesn't contains a specific item.
         */
        public static final int NO_ITEM = BASE + 22;

        /**
         * NEW_CRITICAL_VERSION is BASE + 23, i.e. 0x2017. Every RetCode except OK is BASE plus an
         * offset, so all of them fall inside 0x2000 - 0x20ff. OK is 0, below that range, so it can
         * never equal an error code.
         */
        public static final int NEW_CRITICAL_VERSION = BASE + 23;
        /**
         * Synchronization is not processed because the device is roaming and
         * the roaming profile is not allowed.
         */
        public static final int NETWORK_ROAMING = BASE + 24;

        /**
         * Synchronization is not processed because the device is connected on
         * the WifI Network and the WIFI option is not enabled
         */
        public static final int NETWORK_WIFI = BASE + 25;
        /**
         * Synchronization is not processed because the network is unavailable.
         */
        public static final int NETWORK_UNAVAILABLE = BASE + 26;

        /**
         * Synchronization is not processed because the Synchronization is
         * already started
         */
        public static final int SYNC_ALREADY_STARTED = BASE + 27;

        /**
         * Roaming is not allowed.
         */
        public static final int ROAMING_NOT_ALLOWED = BASE + 28;

        /**
         * SIM CARD Swap is not allowed.
         */
        public static final int SIM_SWAP_FORBIDDEN = BASE + 29;

        /**
         * Skipped files during synchronization.
         */
        public static final int SKIPPED_FILES = BASE + 30;

        /**
         * Synchronization is not allowed in current mode.
         */
        public static final int NOT_ALLOWED = BASE + 31;

        /**
         * BASE + 32 gives 0x2020. Offsets are declared out of order, so the highest one in use has
         * to be found by reading the whole list rather than the last declaration. It is 40,
         * COOKIE_EXPIRED at 0x2028.
         */
        public static final int DATABASE_SERVER_FULL = BASE + 32;

        /**
         * BASE + 33 gives 0x2021. Up to 0x20ff the range still has room for 215 more codes after
         * offset 40 (0x2028).
         */
        public static final int PARTIAL_SYNC = BASE + 33;

        /**
         * COMMUNICATION takes BASE + 4 (0x2004), between INTERNAL and STOPPED, even though it is
         * declared here. Offsets 0, 1, 6 and 16 are the only ones up to 40 that no constant uses.
         * A new code must not reuse a taken offset, or two codes become the same int to every
         * caller.
         */
        public static final int COMMUNICATION = BASE + 4;

        /**
         * The service is unavailable.
         */
        public static final int SERVICE_UNAVAILABLE = BASE + 34;

        /**
         * Phone's battery too weak to keep a GPRS call (if needed) and do the
         * default profile's sync.
         */
        public static final int LOW_BATTERY = BASE + 35;

        /**
         * The notificator has not been started, meaning the engine is calling
         * this for the first time.
         */
        public static final int NOT_INITIALIZED = BASE + 36;

        /**
         * The token expired and the sync can't be processed.
         */
        public static final int TOKEN_EXPIRED = BASE + 37;

        /**
         * A WIFI authentication is requested.
         */
        public static final int WIFI_AUTH_REQUESTED = BASE + 38;

        /**
         * The gateway timed out.
         */
        public static final int GATEWAY_TIMEOUT = BASE + 39;

        /**
         * The cookie expired.
         */
        public static final int COOKIE_EXPIRED = BASE + 40;

    }

    /**
     * Class for the different synchronization states that can be returned by
     * the Sync engine client.
     */
    public static class SyncState {
        /**
         * Identifies the start of the group of sync states in the range of
         * 0x0 - 0xff.
         */
        public final static int INITIALIZING = 0;

        /**
         * The engine attemps a connection to the smart-link server.
         */
        public final static int CONNECTING = 1;
        /**
         * The engine is authenticating
         */
        public final static int AUTHENTICATING = 2;
        /**
         * the engine is sending device characterists
         */
        public final static int SENDING_INFOS = 3;
        /**
         * The engine is sending the pim items (vcard, ical ...) to the server
         */
        public final static int SENDING_ITEMS = 4;
        /**
         * The engine is receiving new pim items from the server
         */
        public final static int RECEIVING_ITEMS = 5;
        /**
         * symbian only The engine is suspending pim for the current db (eg:
         * addressbook, calendar ...)
         */
        public final static int SUSPENDING = 6;
        /**
         * symbian only The current pim db (eg: addressbook, calendar ...) is
         * suspended
         */
        public final static int SUSPENDED = 7;
        /**
         * The synchronization is sucessfully done
         */
        public final static int END = 8;
        /**
         * The engine is doing a slow sync
         */
        public final static int SLOW_SYNC = 9;
        /**
         * At the end of a synchronization. <br>
         * The sync engine update the database following the list given by the
         * PIM Manager
         */
        public final static int PIM_MODIFICATION = 10;

        /**
         * The engine is verifying if the device has local modifications
         */
        public final static int NUMBER_OF_CHANGES = 11;
        /**
         * The engine is sending the number of items to send to the server
         */
        public final static int SENDING_NUMBER_OF_CHANGES = 12;
        /**
         * The engine is receiving the number of items to receive from the
         * server
         */
        public final static int RECEIVING_NUMBER_OF_CHANGES = 13;
        /**
         * The engine is finalizing a synchronization
         */
        public final static int FINALIZING = 14;
        /**
         * The server is notificating a new item for synchronization
         */
        public final static int NEW_ITEM_FOR_SENDING = 15;
        /**
         * The synchronization is started
         */
        public final static int START_SYNC = 16;
        /**
         * The synchronization is finished
         */
        public final static int END_SYNC = 17;
        /**
         * The initialization is composed by multiple stages
         */
        public final static int INIT_STAGE_COUNT = 18;
        /**
         * The initialization is executing a new stage
         */
        public final static int INIT_NEXT_STAGE = 19;

        /**
         * The initialization Advance its achievement value
         */
        public final static int INIT_NEXT_VALUE = 20;

        /**
         * The engine is authenticated
         */
        public final static int AUTHENTICATED = 21;

        /**
         * New software version has been found
         */
        public final static int NEW_VERSION_AVAILABLE = 22;

        /**
         * The synchronization is in a renew token process.
         */
        public final static int RENEW_TOKEN = 23;

        /**
         * Complementary code returns by the connector.
         */
        public final static int CONNECTOR_CUSTOM = 100;

    }

    /**
     * Class for the possible synchronization types that a client can do with
     * this engine.
     */
    public static class SyncTypes {
        /**
         * For backup.
         */
        public static final int BACKUP = 0;

        /**
         * For restore.
         */
        public static final int RESTORE = 1;
    }

    /**
     * Class defining the different types of database
     */
    public static class DatabaseTypeId {
        /**
         * Unknown event database
         */
        public final static int EVENT_UNDEFINED = 0;
        /**
         * Meeting event databases
         */
        public final static int EVENT_MEETING = 1;
        /**
         * Birthday event database
         */
        public final static int EVENT_BIRTHDAY = 2;
        /**
         * Memo event database
         */
        public final static int EVENT_MEMO = 3;
        /**
         * Unknown file database
         */
        public final static int FILE_UNDEFINED = 4;
        /**
         * Unknown contact database
         */
        public final static int CONTACT_UNDEFINED = 5;
        /**
         * Unknown Task database
         */
        public final static int TASK_UNDEFINED = 6;

        /**
         * Utility method to transform an integer code into a String which
         * represent the event databases type. This kind of String is used for
         * HTTP requests.
         * 
         * @param a_DatabaseTypeId
         *            Database type code that we want to parse.
         * @return The <code>String</code> which is returned is one of these :
         *         <li>"APPOINTMENT"</li> <li>"ANNIVERSARY"</li> <li>"MEMO"</li>
         */
        public static final String toString(int a_DatabaseTypeId) {
            // Starts as null and stays null for any code without a case: EVENT_UNDEFINED,
            // FILE_UNDEFINED, CONTACT_UNDEFINED, TASK_UNDEFINED and any other int. A caller
            // putting the result into an HTTP request has to handle null.
            String ret = null;

            // Only the three named event types have a string form, and there is no default branch.
            // A new DatabaseTypeId constant gets no name here until a case is added, and parseInt
            // needs the matching string too.
            switch (a_DatabaseTypeId) {
            case CLIENTENUM.DatabaseTypeId.EVENT_MEETING:
                ret = "APPOINTMENT";
                break;
            case CLIENTENUM.DatabaseTypeId.EVENT_BIRTHDAY:
                ret = "ANNIVERSARY";
                break;
            case CLIENTENUM.DatabaseTypeId.EVENT_MEMO:
                ret = "MEMO";
                break;
            }

            // parseInt(toString(EVENT_BIRTHDAY)) gives EVENT_BIRTHDAY again.
            // toString(TASK_UNDEFINED) is null, and parseInt(null) gives EVENT_UNDEFINED, so
            // non-event types do not survive the round trip.
            return ret;
        }

        /**
         * Utility method to parse a <code>String</code> and return the integer
         * code associated to the database type. This kind of <code>String</code>
         * is used for HTTP requests. This method is the reverse of the method
         * <code>toString(int)</code> method.
         * 
         * @param a_DatabaseTypeName
         *            Database type name (in <code>String</code>) that we want
         *            to parse.
         * @return The database type code which is returned matches one of these
         *         values :
         *         <ul>
         *         <li><code>EVENT_MEETING</code></li>
         *         <li><code>EVENT_BIRTHDAY</code></li>
         *         <li><code>EVENT_MEMO</code></li>
         *         <li><code>EVENT_UNDEFINED</code> : As a default case if
         *         the string is <code>null</code> or if the database type
         *         name cannot be recognized as one of the listed above.
         *         </ul>
         */
        public static final int parseInt(String a_DatabaseTypeName) {
            // The result is always one of the four EVENT_ codes. FILE_UNDEFINED, CONTACT_UNDEFINED
            // and TASK_UNDEFINED are never returned.
            int ret = EVENT_UNDEFINED; // By default the returned database type
                                        // is undefined

            if (a_DatabaseTypeName != null) {
                // Matching ignores case, so "appointment" parses like "APPOINTMENT", while
                // toString always produces upper case. Spaces are not trimmed: " MEMO" falls
                // through to EVENT_UNDEFINED.
                if (a_DatabaseTypeName.equalsIgnoreCase("APPOINTMENT")) {
                    ret = EVENT_MEETING;
                }
                else if (a_DatabaseTypeName.equalsIgnoreCase("ANNIVERSARY")) {
                    ret = EVENT_BIRTHDAY;
                }
                else if (a_DatabaseTypeName.equalsIgnoreCase("MEMO")) {
                    ret = EVENT_MEMO;
                }
            }

            return ret;
        }
    }

    /**
     * Class for the different state of a data item.
     */
    public static class ItemStatus {
        /**
         * Item is normal, no command failed again it.
         */
        public static final int OK = 0;
        /**
         * Item is out because command failed again it (retry exceeded).
         */
        public static final int COMMAND_FAILED = OK + 1;
        /**
         * Item is currently send to server.
         */
        public static final int SENDING = COMMAND_FAILED + 1;
    }

    /**
     * Class to define returned synchronization results.
     */
    public static class Results {
        /** Number of entry count actions */
        public static final int CMD_TYPE_COUNT = 3;

        /**
         * Number of entry count hosts in server (CLIENT or SERVER). To not
         * modify 'ResultsCode' and Adapters the 'Count' is separated from
         * CMD_TYPE_COUNT
         */
        public static final int HOST_TYPE_COUNT = 4;

        /**
         * Action indices run from 0 to 2, one below CMD_TYPE_COUNT (3). A new action needs index 3
         * and CMD_TYPE_COUNT raised to 4 in the same change. Otherwise its index equals the count
         * and falls outside anything sized by it.
         */
        public static final int ADDED = 0;
        public static final int DELETED = 1;
        public static final int UPDATED = 2;

        /**
         * Host indices run from 0 to 3, below HOST_TYPE_COUNT (4). Server uses 0 and 1 and client
         * uses 2 and 3, with OK even and TOTAL odd. They reuse the action values (SERVER_OK and
         * ADDED are both 0), so an action index and a host index need separate dimensions.
         */
        public static final int SERVER_OK = 0;
        public static final int SERVER_TOTAL = 1;
        public static final int CLIENT_OK = 2;
        public static final int CLIENT_TOTAL = 3;
    }

    /**
     * Class to define returned synchronization results type for PIM items.
     */
    public static class ResultType {
        /** Number of entry count actions */
        public static final int RESULT_TYPE_COUNT = 6;

        /**
         * Indices run from 0 to 5, one below RESULT_TYPE_COUNT (6). Server entries are even and
         * client entries odd. Each value equals 2 * the Results action, plus 1 for the client:
         * DELETE_ON_CLIENT = 2 * DELETED + 1 = 3, and UPDATE_ON_SERVER = 2 * UPDATED = 4.
         */
        public static final int ADD_ON_SERVER = 0;
        public static final int ADD_ON_CLIENT = 1;
        public static final int DELETE_ON_SERVER = 2;
        public static final int DELETE_ON_CLIENT = 3;
        public static final int UPDATE_ON_SERVER = 4;
        public static final int UPDATE_ON_CLIENT = 5;
        /**
         * TYPE_UNKNOWN equals RESULT_TYPE_COUNT (6), one past the last valid index. It cannot
         * index an array of RESULT_TYPE_COUNT entries.
         */
        public static final int TYPE_UNKNOWN = 6;
    }

    /**
     * Class to define a specific synchronization status (mostly used in case of
     * conflicts).
     */
    public static class SyncRetCode {
        /* ****************************************************************
         * Response codes that are not categorized as errors, hence we do not
         * inflate the SmlException.
         * ****************************************************************
         */
        /**
         * MISC : Everything's fine
         */
        public final static int SML_RESP_OK = 0xC8;

        /**
         * INFORM: sml chunk, more incoming
         */
        public final static int SML_RESP_IN_PROGRESS = 0x65;
        /**
         * ALERT: client and server need to process some state data together
         */
        public final static int SML_RESP_CONFLICT_MERGE = 0xCF;
        /**
         * ALERT: server wins, client must bow to server
         */
        public final static int SML_RESP_CONFLICT_SERVER_WINS = 0x1A3;
        /**
         * ALERT: client wins
         */
        public final static int SML_RESP_CONFLICT_CLIENT_WINS = 0xD0;

        /**
         * STATUS : Partial content
         */
        public final static int SML_RESP_PARTIAL_CONTENT = 0xCE;

/**
         * STATUS : Retry later
         */
        public final static int SML_RESP_RETRY_LATER = 0x1A1;
        /**
         * STATUS : Object created
         */
        public final static int SML_RESP_ADDED = 0xC9;
        /**
         * STATUS : OBEX Result : item deleted successfully
         */
        public final static int SML_RESP_ITEM_DELETED = 0xD3;
        /**
         * STATUS : Authentication OK
         */
        public final static int SML_RESP_AUTH_OK = 0xD4;
        /**
         * STATUS : Waiting
         */
        public final static int SML_RESP_ITEM_BUFFERED = 0xD5;
        /**
         * STATUS : Operation cancelled Statut local Ome , défini par nous-même
         */
        public final static int SML_RESP_OPERATION_CANCELLED = 0xD6;
        /**
         * STATUS : Command not executed (request cancelled)
         */
        public final static int SML_RESP_NOT_EXECUTED = 0xD7;
        /**
         * STATUS : Token has been renewed by client
         */
        public final static int SML_RESP_RENEW_TOKEN = 0xD9;
        /* ****************************************************************
         * Response codes that are categorized as errors, hence we inflate the
         * SmlException.
         * ****************************************************************
         */

        /**
         * ERROR : Client error
         */
        public final static int SML_RESP_NOT_AUTHORIZED = 0x191;
        /**
         * ERROR : Contrat non payé
         */
        public final static int SML_RESP_PAYMENTNEEDED = 0x192;
        /**
         * ERROR : Interdit
         */
        public final static int SML_RESP_FORBIDDEN = 0x193;
        /**
         * ERROR : Donnée non trouvée
         */
        public final static int SML_RESP_NOT_FOUND = 0x194;
        /**
         * Not allowed.
         */
        public final static int SML_RESP_NOT_ALLOWED = 0x195;
        /**
         * Not supported.
         */
        public final static int SML_RESP_NOT_SUPPORTED = 0x196;
        /**
         * ERROR : Authentication is required, Client can send a new hmac value
         * as digest authentication
         */
        public final static int SML_RESP_AUTHENTICATION_REQUIRED = 0x197;
        /**
         * Sync OBEX CR : Message size is bigger than MaxObjSize Server
         * Statut WBXML : The request entity has a size bigger than MaxObjSize
         */
        public final static int SML_RESP_REQUEST_SIZE_TOO_BIG = 0x1A0;
        /**
         * ERROR : Client request an unsupported media
         */
        public final static int SML_RESP_UNSUPPORTED_MEDIA = 0x19F;
        /**
         * ERROR: Conflict.
         */
        public final static int SML_RESP_CONFLICT = 0x199;
        /**
         * ERROR : Operation non incomplète
         */
        public final static int SML_RESP_INCOMPLETE = 0x19C;

        /**
         * Duplicated conflict. The client is uploading an exiting item to the
         * server.
         */
        public final static int SML_RESP_CONFLICT_DUP = 0xD1;
        /**
         * Already exists.
         */
        public final static int SML_RESP_ALREADY_EXISTS = 0x1A2;
        /**
         * The device memory is full
         */
        public final static int SML_RESP_DEVICE_FULL = 0x1A4;
        /**
         * Status code for a soft delete in OBEX protocol. (Sony Ericsson
         * spec.)
         */
        public final static int SML_RESP_SOFT_DELETE = 0x1A7;
        /**
         * ERROR : Size mismatch (OBEX Result : The size is different than the
         * object length) - OBEX stack
         */
        public final static int SML_RESP_SIZE_MISMATCH = 0x1A8;
        /**
         * ERROR: If the device disabled the synchronization server state
         */
        public final static int SML_RESP_PERMISSION_DENIED = 0x1A9;
        /**
         * ERROR : Temporary server-failure.
         */
        public final static int SML_RESP_COMMAND_FAILED = 0x1F4;
        /**
         * ERROR : Command can not be processed
         */
        public final static int SML_PROCESSING_ERROR = 0x1FA;
        /**
         * ERROR : Operation can not be achieve (problem with server storage)
         */
        public final static int SML_RESP_SERVER_FAILURE = 0x1FF;
        /**
         * Refresh required. (Sony Ericsson spec.)
         */
        public final static int SML_RESP_REFRESH_REQUIRED = 0x1FC;
        /**
         * ERROR : Server is full : maximum number of users reached
         */
        public final static int SML_RESP_MAX_USER = 0x1F4;
        /**
         * ERROR : The licensing server expired
         */
        public final static int SML_RESP_LICENCE_EXPIRED = 0x1F4;
        /**
         * ERROR : There is a problem with vox roaming
         */
        public final static int SML_RESP_VOX_ROAMING_ERROR = 0x259;


    }

    /**
     * Class for the possible return codes of the resolveConflict method.
     */
    public static class ConflictStatus {
        /**
         * These are small local codes, not the SyncRetCode statuses with similar names.
         * CLIENT_WINS is 1 here but SML_RESP_CONFLICT_CLIENT_WINS is 0xD0 (208). SERVER_WINS is 2
         * against 0x1A3 (419), and DUPLICATE is 6 against SML_RESP_CONFLICT_DUP 0xD1 (209).
         * Converting between the two sets needs an explicit mapping. NONE is 0, the default of an
         * int field.
         */
        public static final int NONE = 0;
        public static final int CLIENT_WINS = 1;
        public static final int SERVER_WINS = 2;
        public static final int MERGE = 3;
        public static final int MERGE_AND_MODIFY_CLIENT = 4;
        public static final int MERGE_AND_MODIFY_SERVER = 5;
        public static final int DUPLICATE = 6;
        public static final int IDENTICAL = 7;
    }
}
