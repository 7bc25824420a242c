package com.dalvato.sync.client.engine.engineserver.comparison;

import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;

import java.util.List;

/**
 *
 * Root class for all item strategy implementations.
 *
 */
public abstract class BItemStrategy implements IItemStrategy {

    /** Compare key. */
    protected static final String COMPARE_KEY = "compare";
    /** Context key. */
    protected static final String CONTEXT_KEY = "context";

    /** Database parameters. */
    protected TDataBaseParameters _databaseProperties;


    /**
     * Validate one client object.
     * Subclasses may override this method to validate the client object;
     * the default implementation accepts every object.
     * @param a_Object the object to validate.
     * @param a_Partial true if the object is provided as a partial one,
     *        false if it is a complete one.
     * @return the validation code.
     */
    protected int validate(TSyncItem a_Object, boolean a_Partial) {
    	return COMPARISONENUM.ValidationCode.OK;
    }

    /**
     * Default implementation of the interface method,
     * that calls the #validate(TSyncItem, boolean) method for
     * each item in the list.
     * @param a_Items List of client items to validate.
     * @return Validation codes for the input items, or null if the list is null or empty.
     */
    public int[] validate(List<TSyncItem> a_Items) {
      // Just call validate() for each item.
      int[] validationResultCodes = null;

      if ((a_Items != null) && (a_Items.size() >= 1)) {
        TSyncItem[] objects = new TSyncItem[a_Items.size()];
        a_Items.toArray(objects);

        validationResultCodes = new int[objects.length];
        for (int i = 0; i < objects.length; ++i) {
          validationResultCodes[i] = validate(objects[i], objects[i].Truncated);
        }
      }

      return validationResultCodes;
    }


    /** Validate the two items and return true if they are
     * identical.
     * @param a_clientItem the client item
     * @param a_serverItem the server item
     * @param a_ctx the context parameters
     * @return true if the two items have to be
     * considered identical.
     */
    protected abstract boolean
    areIdentical(TSyncItem a_clientItem, TSyncItem a_serverItem,
            TItemStrategyContext a_ctx);

    /**
     * Merge the received client item
     * and the server item in one
     * resulting item (either partial or complete).
     * @param a_clientItem the received client item
     * @param a_serverItem the candidate to the merge
     *  server item
     * @param a_partial true if the result is expected to be a
     * partial object.
     * @param a_conflictRule the applied conflict rule
     * @param a_ctx the context parameters
     * @return the resulting item.
     */
    protected abstract TSyncItem
    merge(TSyncItem a_clientItem, TSyncItem a_serverItem, boolean a_partial,
            int a_conflictRule, TItemStrategyContext a_ctx);


    /**
     * Returns a copy of the current implementation.
     * @return the copy of the current implementation.
     */
    public abstract BItemStrategy copy();


    /**
     * The context used while comparing and merging items.
     */
    public static class TItemStrategyContext {
        /** The client and the server time shift. */
        public long _shiftTime;

        /** The conflict resolution rule.
         */
        public int _conflictRule;

        /** True if the client must be updated.
         */
        public boolean _updateClient;

        /** True if the server must be updated.
         */
        public boolean _updateServer;

        /** The conflict status, among the COMPARISONENUM.ConflictStatus values.
         */
        public int _conflictStatus;

        /** The custom context, if any.
         */
        public Object _custom;



        /**
         * Constructs a context with default values.
         */
        public TItemStrategyContext() {
          _shiftTime   = 0;
          _conflictRule     = COMPARISONENUM.ModificationRule.CLIENT;
          _updateServer = false;
          _updateClient = false;
          _conflictStatus = COMPARISONENUM.ConflictStatus.NONE;
          _custom = null;
        }


    } // End of class TItemStrategyContext.
}
