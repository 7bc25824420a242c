package com.dalvato.sync.client.engine.parser;

/**
 * Constants used by the parsers for SyncML elements' identifiers.
 */
public final class PARSERENUM {

  /** The status and return codes for SyncML commands and parsing.
   */
  public static class RetCode {
    /** Generic success code. */
    public static final int OK = 0;
    /** Everything is OK. */
    public static final int STATUS_OK = 200;
    /** Item Added. */
    public static final int ADDED = 201;
    /** Authentication accepted. */
    public static final int AUTH_OK = 212;
    /** Conflict resolved, client wins. */
    public static final int CONFLICT_CLIENT_WINS = 208;
    /** Two items are duplicated. */
    public static final int CONFLICT_DUP = 209;

    /** Conflict resolved by merging the items. */
    public static final int CONFLICT_MERGE = 207;
    /** Conflict resolved, server wins. */
    public static final int CONFLICT_SERVER_WINS = 419;
    /** The item is buffered. */
    public static final int ITEM_BUFFERED = 213;

    /** The command was not executed. */
    public static final int NOT_EXECUTED = 215;
    /** A new token is present in the response. */
    public static final int SML_RESP_RENEW_TOKEN = 217;

    /** The request requires user authentication. */
    public static final int AUTHENTICATION_REQUIRED = 407;
    /** Unsupported media type. */
    public static final int UNSUPPORTED_MEDIA = 415;
    /** The sender is not allowed to perform the operation. */
    public static final int FORBIDDEN = 403;
    /** The operation is not allowed. */
    public static final int NOT_ALLOWED = 405;
    /** The requested data cannot be found. */
    public static final int NOT_FOUND = 12295;
    /** The client is not authorized to perform the current operation. */
    public static final int NOT_AUTHORIZED = 401;
    /** The requested feature is not supported. */
    public static final int NOT_SUPPORTED = 406;
    /** Gateway timeout. */
    public static final int GATEWAY_TIMEOUT = 504;
    /** Size mismatch. */
    public static final int SIZE_MISMATCH = 424;
    /** The device is full. */
    public static final int DEVICE_FULL = 420;
    /** The item already exists. */
    public static final int ALREADY_EXIST = 418;
    /** Generic failure response for any command. */
    public static final int COMMAND_FAILED = 500;
    /** The server is currently unable to handle the request. */
    public static final int SERVICE_UNAVAILABLE = 503;
    /** A refresh is required. */
    public static final int REFRESH_REQUIRED = 508;
    /** The token has expired. */
    public static final int TOKEN_EXPIRED = 603;
    /** Roaming is not allowed. */
    public static final int ROAMING_NOT_ALLOWED = 601;
    /** The SIM card swap is forbidden. */
    public static final int SIM_SWAP_FORBIDDEN = 602;

    /** Base value for all the following values. */
    public static final int BASE = 3 * 4096;

    /** Error detected while parsing the incoming data. */
    public static final int BAD_PROTOCOL = BASE + 8;
    /** The buffer is full. */
    public static final int BUFFER_FULL = BASE + 5;
    /** The buffer is not intialized. */
    public static final int BUFFER_NOT_INITIALIZED = BASE + 6;
    /** The buffer is already in use. */
    public static final int BUFFER_ALREADY_USED = BASE + 9;
    /** Bad request response. */
    public static final int RESP_BAD_REQUEST = BASE + 4;
    /** End of file. */
    public static final int EOF  = BASE + 2;
  }


  /** All the commands for the SyncML protocol. */
  public static class SyncCmd {
    /** Unknown command. */
    public static final int Unknown = 0;
    /** Alert command. */
    public static final int Alert = 1;
    /** Sync command. */
    public static final int StartSync = 2;
    /** Delete command. */
    public static final int Delete = 3;
    /** Replace command. */
    public static final int Replace = 4;
    /** Map command. */
    public static final int Map = 5;
    /** Put command. */
    public static final int Put = 6;
    /** Get command. */
    public static final int Get = 7;
    /** Add command. */
    public static final int Add = 8;
    /** Results command. */
    public static final int Result = 9;
    /** Start of message (SyncHdr). */
    public static final int StartMessage = 10;
    /** End of Sync command. */
    public static final int EndSync = 11;
    /** End of message. */
    public static final int EndMessage = 12;
    /** Status command. */
    public static final int Status = 13;

    /** Move command. */
    public static final int Move = 14;
    /** Search command. */
    public static final int Search = 15;


    /**
     * Parse the incoming string and returns the associated identifier.
     * @param a_Cmd the command name.
     * @return the associated identifier for this command.
     */
    public static final int parseInt(final String a_Cmd) {
      return ( (a_Cmd.compareTo("SyncHdr") == 0) ? SyncCmd.StartMessage :
               (a_Cmd.compareTo("Alert") == 0) ? SyncCmd.Alert :
               (a_Cmd.compareTo("Put") == 0) ? SyncCmd.Put :
               (a_Cmd.compareTo("Results") == 0) ? SyncCmd.Result :
               (a_Cmd.compareTo("Get") == 0) ? SyncCmd.Get :
               (a_Cmd.compareTo("Add") == 0) ? SyncCmd.Add :
               (a_Cmd.compareTo("Replace") == 0) ? SyncCmd.Replace :
               (a_Cmd.compareTo("Delete") == 0) ? SyncCmd.Delete :
               (a_Cmd.compareTo("Move") == 0) ? SyncCmd.Move :
               (a_Cmd.compareTo("Sync") == 0) ? SyncCmd.StartSync :
               (a_Cmd.compareTo("Search") == 0) ? SyncCmd.Search :
               (a_Cmd.compareTo("Map") == 0) ? SyncCmd.Map :
               SyncCmd.Unknown);


    }



    /**
     * Returns a string representation
     * of the integer value.
     *
     * @param a_Cmd the integer value
     * @return the associated string representation
     */
    public static final String toString(final int a_Cmd) {
      String toRet = "Unknown";

      switch (a_Cmd) {
      case SyncCmd.Alert :
        toRet = "Alert";
        break;
      case SyncCmd.Delete :
        toRet = "Delete";
        break;
      case SyncCmd.Add :
        toRet = "Add";
        break;
      case SyncCmd.Replace :
        toRet = "Replace";
        break;
      case SyncCmd.Result :
        toRet = "Results";
        break;
      case SyncCmd.Map :
        toRet = "Map";
        break;
      case SyncCmd.Put :
        toRet = "Put";
        break;
      case SyncCmd.Get :
        toRet = "Get";
        break;
      case SyncCmd.StartMessage :
        toRet = "SyncHdr";
        break;
      case SyncCmd.StartSync :
        toRet = "Sync";
        break;
      case SyncCmd.Move :
        toRet = "Move";
        break;
      case SyncCmd.Search :
        toRet = "Search";
        break;
      default :
        break;
      }
      return toRet;
    }

  }




  /**
   * The synchronization modes.
   *
   */
  public static class SyncMode {
    /** Unknown SyncMode, for the default state. */
    public static final int UNDEFINED = 0;

    /** Information purpose only, no synchronization being performed. */
    public static final int INFORMATIONAL = 1 * 100 + 1;
    /** Two-way sync. */
    public static final int CLIENT_2WAY_SYNC = 2 * 100 + 0;
    /** Slow sync. */
    public static final int SLOW_SYNC = 2 * 100 + 1;
    /** One-way sync from client. */
    public static final int CLIENT_1WAY_SYNC = 2 * 100 + 2;
    /** Refresh from client. */
    public static final int CLIENT_REFRESH_SYNC = 2 * 100 + 3;

    /** One-way sync from server. */
    public static final int SERVER_1WAY_SYNC = 2 * 100 + 4;
    /** Refresh from server. */
    public static final int SERVER_REFRESH_SYNC = 2 * 100 + 5;



    /** One-way sync from client initiated by server. */
    public static final int CLIENT_1WAY_SYNC_BY_SERVER = 2 * 100 + 7;
    /** Refresh from client initiated by server. */
    public static final int CLIENT_REFRESH_SYNC_BY_SERVER = 2 * 100 + 8;

    /** One-way sync from server initiated by server. */
    public static final int SERVER_1WAY_SYNC_BY_SERVER = 2 * 100 + 9;
    /** Refresh from server initiated by server. */
    public static final int SERVER_REFRESH_SYNC_BY_SERVER = 2 * 100 + 10;

    /** Two-way sync initiated by server. */
    public static final int TWO_WAY_SYNC_BY_SERVER = 2 * 100 + 6;





    /* Internal identifiers. */

    /** Server get operation. */
    public static final int SERVER_GET = 1 * 1000 + 1;

    /** Get items from the server. */
    public static final int SERVER_GET_ITEMS = 2 * 1000 + 1;

    /** Get the number of changes from the server. */
    public static final int SERVER_GET_NUMBER_OF_CHANGES = 2 * 1000 + 2;

    /** Deletion of a list of data items from the server. */
    public static final int SERVER_DELETE_ITEMS = 2 * 1000 + 3;

    /** Next package. */
    public static final int NEXT_PACKAGE = 200 + 22;
    /** Suspend operation. */
    public static final int SUSPEND = 22 * 10 + 4;
    /** Resume operation. */
    public static final int RESUME = 22 * 10 + 5;

    /** Checks if the current sync mode is a slow (refresh) mode.
     * @param a_SyncMode the sync mode to check
     * @return true for slow sync modes, false otherwise.
     */
    public static final boolean isSlowMode(final int a_SyncMode) {
      return ((a_SyncMode == SyncMode.SLOW_SYNC) ||
              (a_SyncMode == SyncMode.CLIENT_REFRESH_SYNC) ||
              (a_SyncMode == SyncMode.SERVER_REFRESH_SYNC));
    }

    /**
     * Checks if the sync mode only gets items from server.
     * @param a_SyncMode the sync mode
     * @return true if the mode needs to get items,
     * false otherwise
     */
    public static final boolean isImportMode(final int a_SyncMode) {
      return ((a_SyncMode == SyncMode.SERVER_1WAY_SYNC) ||
              (a_SyncMode == SyncMode.SERVER_REFRESH_SYNC));
    }



    /**
     * Checks if the sync mode only sends items to server.
     * @param a_SyncMode the sync mode
     * @return true if the mode sends items,
     * false otherwise
     */
    public static final boolean isExportMode(final int a_SyncMode) {
      return ((a_SyncMode == SyncMode.CLIENT_1WAY_SYNC) ||
              (a_SyncMode == SyncMode.CLIENT_REFRESH_SYNC));
    }

    /** Checks if two given sync modes are both import modes
     * or both export modes.
     * @param a_SyncMode1 the first sync mode
     * @param a_SyncMode2 the second sync mode
     * @return true if both modes have the same direction,
     * false otherwise.
     */
    public static final boolean
    isSameMode(final int a_SyncMode1, final int a_SyncMode2) {
      return (((a_SyncMode1 == SyncMode.SERVER_1WAY_SYNC) ||
               (a_SyncMode1 == SyncMode.SERVER_REFRESH_SYNC)) &&
              ((a_SyncMode2 == SyncMode.SERVER_1WAY_SYNC) ||
               (a_SyncMode2 == SyncMode.SERVER_REFRESH_SYNC))) ||
              (((a_SyncMode1 == SyncMode.CLIENT_1WAY_SYNC) ||
                (a_SyncMode1 == SyncMode.CLIENT_REFRESH_SYNC)) &&
               ((a_SyncMode2 == SyncMode.CLIENT_1WAY_SYNC) ||
                (a_SyncMode2 == SyncMode.CLIENT_REFRESH_SYNC)));
    }

    /** Returns the slow sync mode, that is the refresh mode version
     * of the input sync mode.
     * @param a_SyncMode one of the relevant sync mode
     * @return the slow sync mode associated with the input sync mode.
     */
    public static final int toSlowSync(final int a_SyncMode) {
      int toRet = a_SyncMode;
      switch (toRet) {
      case CLIENT_1WAY_SYNC:
        toRet = CLIENT_REFRESH_SYNC;
        break;
      case SERVER_1WAY_SYNC:
        toRet = SERVER_REFRESH_SYNC;
        break;
      case CLIENT_2WAY_SYNC:
        toRet = SLOW_SYNC;
        break;
      default:
          // no change
      }
      return toRet;
    }
  };

}
