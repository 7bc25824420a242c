package com.dalvato.sync.client.engine.engineclient;

/**
 * Represents an exception which is thrown by the Sync methods when it
 * encounters problems. * It is thrown particularly by the <i>sync</i>. * The
 * different types of exception are defined by a series of static * integers
 * described below.
 */
public class SyncException extends java.lang.Exception {
    // **************************************************************************
    // STATIC ATTRIBUTES
    // **************************************************************************
    private static final long serialVersionUID = 1L;
    /** Error during the reading of preferences (HTTP authorization matter). */
    public final static int SECURITY_ERROR = 1;
    
    /**
     * Error during the reading of the login (HTTP authorization matter).
     */
    public final static int LOGIN_MISSING = 2;
    
    /**
     * Error during the reading of the password (HTTP authorization matter).
     */
    public final static int PWD_MISSING = 3;
    
    /**
     * Error during the reading of the URL (HTTP authorization matter).
     */
    public final static int URL_MISSING = 4;
    
    /** Database open error. */
    public final static int DATABASE_OPEN_ERROR = 5;
    
    /**
     * Database access error. Means that we cant read the list ID of this
     * database.
     */
    public final static int LIST_IDS_ERROR = 6;
    
    /**
     * Database not found.
     */
    public static final int DATABASE_NOT_FOUND = 7;
    
    /** Database close error. */
    public final static int DATABASE_CLOSE_ERROR = 8;
    
    /** The item we try to access is invalid. */
    public final static int ITEM_INVALID = 9;
    
    /** Error during parsing the received item. */
    public final static int ITEM_PARSING_ERROR = 10;
    
    /** specified item in database call was not found */
    public static final int ITEM_NOT_FOUND = 11;
    
    /** error occured whule accessing specified item in database */
    public static final int ITEM_ACCESS_ERROR = 12;
    
    /** item being updated/created already exists */
    public static final int ITEM_ALREADY_EXISTS = 13;
    
    /** error occured during item creation */
    public static final int ITEM_CREATION_ERROR = 14;
    
    /** error on the sync results */
    public static final int SYNC_RESULTS_ERROR = 15;
    
    /** the connection failed */
    public static final int CONNECTION_ERROR = 16;
    
    /** no response from server, but device is connected */
    public static final int NO_RESPONSE = 17;
    
    /** the database is full for specified type */
    public static final int DATABASE_FULL_ERROR = 18;
    
    /** item has an invalid size */
    public static final int ITEM_INVALID_SIZE = 19;
    
    /** Server not able ot parse client request */
    public static final int BAD_FORMAT = 20;
    
    /** item content now matches a different filter */
    public static final int ITEM_LEAVE_FILTER = 21;
    
    /** maximum number of connection attempts reached */
    public static final int CONNECTION_NO_RETRY = 22;
    
    /** HTTP Redirection */
    public static final int HTTP_REDIRECT = 23;
    
    /**
     * The server received the request but does not authorize it.
     */
    public static final int UNAUTHORIZED = 24;
    
    /**
     * The server has denied authorization for this.
     */
    public static final int FORBIDDEN = 25; 
    
    /** the connection timed out */
    public static final int CONNECTION_TIME_OUT = 26; 
    
    // **************************************************************************
    // ATTRIBUTES
    // **************************************************************************
    /** Exception type (fixed to an integer). */
    private int _exceptionType;
    
    // **************************************************************************
    // CONSTRUCTORS
    // **************************************************************************
    /**
     * Constructor sets the type of exception.
     * 
     * @param a_ErrorType
     *            Type of exception defined by an integer. See class ATTRIBUTES.
     */
    public SyncException(int a_ErrorType) {
        // No detail message is passed, so getMessage() returns null and the type code alone
        // identifies the error.
        super();
        
        // Any int is accepted, with no check against the constants above. These codes are separate
        // from CLIENTENUM.RetCode: LOGIN_MISSING is 2 here but 0x200A there, and URL_MISSING is 4
        // here but 0x200C there. A value has to be translated before it is reported as a RetCode.
        _exceptionType = a_ErrorType;
    }
    
    /**
     * Constructor sets the type of exception.
     * 
     * @param a_ErrorType
     *            Type of exception defined by an integer. See class ATTRIBUTES.
     * @param message
     *            the Exception's detail message.
     */
    public SyncException(int a_ErrorType, String message) {
        // The message is held by Throwable and returned by getMessage(). A null message is allowed
        // and behaves like the single-argument constructor.
        super(message);
        
        _exceptionType = a_ErrorType;
    }
    
    // **************************************************************************
    // METHODS
    // **************************************************************************
    /**
     * Getter for the exception attribute.
     * 
     * @return Return the exception type defined by an integer. It matches the
     *         type of action or step (in the Sync syncing process. See class
     *         ATTRIBUTES.
     */
    public int getExceptionType() {
        // _exceptionType is written only by the two constructors, so the type stays fixed for the
        // life of the exception. Callers should switch on it rather than on the message, which may
        // be null.
        return _exceptionType;
    }
}
