/*
 * Holds per-subscription state for NOTIFY handling on behalf of a SipSimpleManager: the granted
 * expiry, the current Subscription-State header, and a flag recording that the user asked to end
 * the subscription. The fields are plain values set and read by callers. The only logic is in
 * setState, which logs when a subscription returns from terminated to active.
 */
package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;

import javax2.sip.header.SubscriptionStateHeader;
import javax2.sip.message.Request;

public class NotifyManager {

    public String LOGTAG = "VSIP/NotifyManager";

    protected SipSimpleManager manager = null;
    protected Request lastRequestSent = null;
    protected int grantedExpires = 0;
    protected SubscriptionStateHeader subState = null;
    protected boolean terminationRequested = false;

    public NotifyManager(SipSimpleManager mySimpleManager) {
    	manager = mySimpleManager;
    }

    public void setTerminationRequested(boolean terminate){
        terminationRequested = terminate;
    }
    public boolean terminationRequestedByUser() {
        return terminationRequested;
    }
    public SipSimpleManager getManager() {
    	return manager;
    }

    /**
     * Unlike setSubState, this reads the new header's state, so aState must not be null once a
     * terminated state is stored. The comparison ignores case, so "TERMINATED" followed by
     * "Active" is logged too.
     */
    protected void setState(SubscriptionStateHeader aState) {
        // logs a subscription going from terminated back to active
        if  ((subState != null &&
                subState.getState().equalsIgnoreCase("terminated")
                && aState.getState().equalsIgnoreCase("active")))
        {
            AbstractIMPManager.logd(LOGTAG, "Subscription state is active again");
        }
        subState = aState;
    }

    /**
     * set expires
     *
     * @param expires
     *            the expires to set
     */
    public void setGrantedExpires(int expires) {
        grantedExpires = expires;
    }

    public int getGrantedExpires() {
        return grantedExpires;
    }

    /**
	 * @param currentSubState
	 *            the currentSubState to set
	 */
	public void setSubState(SubscriptionStateHeader currentSubState) {
		this.subState = currentSubState;
	}

	/**
	 * @return the currentSubState
	 */
	public SubscriptionStateHeader getSubState() {
		return subState;
	}

}
