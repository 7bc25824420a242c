package com.dalvato.sync.client.engine.engineserver.comparison;

/**
 * Contains the enumerations used in the comparison package.
 */
public final class COMPARISONENUM {

    /**
     * Enumeration of the modification rules.
     */
    public static class ModificationRule {
        /** Modifications in favor client. */
        public static final int CLIENT = 0;
        /** Modifications in favor server. */
        public static final int SERVER = 1;
        /** All modifications are done both in client and server. */
        public static final int BOTH = 2;
    }

    /**
     * The return codes for the validation.
     */
    public static class ValidationCode {
        /** OK status for the item. */
        public static final int OK = 0;
        /** Invalid content in the item. */
        public static final int DECODE_ERROR = 1;
        /** The item does not match the expectations. */
        public static final int INVALID = 2;
    }


    /** Enumeration of the different conflict and resolution status. */
    public static class ConflictStatus {
        /** No conflict. This is the default value. */
        public static final int NONE = 0;
        /** The client wins the conflict. */
        public static final int CLIENT_WINS = 1;
        /** The server wins the conflict. */
        public static final int SERVER_WINS = 2;
        /** The items must be merged. */
        public static final int MERGE = 3;
        /**
         * The items must be merged and the client modified.
         */
        public static final int MERGE_AND_MODIFY_CLIENT = 4;
        /**
         * The items must be merged and the server modified.
         */
        public static final int MERGE_AND_MODIFY_SERVER = 5;
        /**
         * The client item is a duplicated one.
         */
        public static final int DUPLICATE = 6;

        /**
         * The items from client and server are identical.
         */
        public static final int IDENTICAL = 7;
    }
}
