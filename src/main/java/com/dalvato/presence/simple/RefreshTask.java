package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.TransportLoginStatus;

import java.util.TimerTask;

import javax2.sip.InvalidArgumentException;
import javax2.sip.SipException;

/**
 * Periodic task for regularly sending a REGISTER or subscription refresh. A single task is used for all types of refresh request.
 * 
 */
public class RefreshTask extends TimerTask
{
    /**
     * Each run adds one minute to every elapsed counter, so this task must be scheduled with a
     * 60000 ms period for the periods below to hold.
     */
    public String LOGTAG = "VSIP/RefreshTask";

    SipSimpleManager manager;
    /**
     * Refresh subscriptions and publications every 20 min.
     */
    private static int REFRESH_PERIOD = 1200000;

    /**
     * Refresh registration every 2 min
     */
    private static int REFRESH_REG_PERIOD = 120000;

    /**
     * Keep-alive period = Registration refresh period
     */
    private static int KEEPALIVE_PERIOD = REFRESH_REG_PERIOD;

    /**
     * A retry counter above 0 means a request failed. retryXxx() allows retries while the counter
     * is 0 to 3 inclusive.
     */
    public static final int MAX_RETRIES = 3;
    /**
     * Conditions to refresh
     */
    private boolean refreshRegister = false;
    private boolean refreshWL = false;
    private boolean refreshRLS = false;
    private boolean refreshPub = false;
    private boolean refreshConference = false;

    /**
     * Number of retries for every service
     */
    private int retriesWL = 0;
    private int retriesRLS = 0;
    private int retriesPub = 0;
    private int retriesRegister = 0;

    /**
     * Milliseconds since last refresh
     */
    private long millisSince = 0;
    /**
     * Elapsed counters in ms. With the default 120000 registration period, reregister fires every
     * 2nd run. With 1200000, subscriptions and publications refresh every 20th run.
     */
    private long millisSinceReg = 0;
    private long millisSinceKA = 0;

    /**
     * Init
     * 
     * @param refreshPeriod
     *            REFRESH_PERIOD
     * @param refreshRegPeriod
     *            REFRESH_REG_PERIOD
     * @param keepAlivePeriod
     *            KEEPALIVE_PERIOD
     */
    public static void init(int refreshPeriod, int refreshRegPeriod, int keepAlivePeriod)
    {
        // The periods are static, so this changes them for every instance. The keep-alive period
        // follows the registration period only if the caller passes the same value.
        REFRESH_PERIOD = refreshPeriod;
        REFRESH_REG_PERIOD = refreshRegPeriod;
        KEEPALIVE_PERIOD = keepAlivePeriod;
    }

    /**
     * Gets refresh period
     * 
     * @return The refresh period in milliseconds
     */
    public static int getRefreshPeriodMillis()
    {
        return REFRESH_PERIOD;
    }

    /**
     * Gets refresh REGISTER period
     * 
     * @return The refresh REGISTER period in milliseconds
     */
    public static int getRefreshRegPeriodMillis()
    {
        return REFRESH_REG_PERIOD;
    }

    /**
     * Gets keepalive period in milliseconds
     * 
     * @return The keep-alive period in milliseconds
     */
    public static int getKeepAlivePeriodMillis()
    {
        return KEEPALIVE_PERIOD;
    }

    /**
     * Constructor
     * 
     * @param manager
     *            SipSimpleManager that manages the task
     */
    public RefreshTask(SipSimpleManager manager)
    {
        this.manager = manager;
    }

    /**
     * Clones the timer
     * 
     * @return The clone
     */
    public synchronized RefreshTask cloneRefresher()
    {
        // A cancelled TimerTask cannot be scheduled again with java.util.Timer, so a fresh task
        // carrying the same flags, retry counts and elapsed times is built instead.
        RefreshTask clone = new RefreshTask(this.manager);
        clone.refreshRegister = this.refreshRegister;
        clone.refreshWL = this.refreshWL;
        clone.refreshRLS = this.refreshRLS;
        clone.refreshPub = this.refreshPub;
        clone.refreshConference = this.refreshConference;
        clone.retriesWL = this.retriesWL;
        clone.retriesRLS = this.retriesRLS;
        clone.retriesPub = this.retriesPub;
        clone.retriesRegister = this.retriesRegister;
        clone.millisSince = this.millisSince;
        clone.millisSinceReg = this.millisSinceReg;
        clone.millisSinceKA = this.millisSinceKA;

        return clone;
    }

    /**
     * Cancels the task
     * 
     * @return Did a task get canceled
     */
    @Override
    public boolean cancel()
    {
        AbstractIMPManager.logi(LOGTAG, "Cancel was called for this task by the system");
        // All state is reset before the task is cancelled. Take a clone first if the state must
        // survive.
        refreshRegister = false;
        refreshWL = false;
        refreshRLS = false;
        refreshPub = false;
        refreshConference = false;
        retriesWL = 0;
        retriesRLS = 0;
        retriesPub = 0;
        retriesRegister = 0;
        millisSince = 0;
        millisSinceReg = 0;
        millisSinceKA = 0;
        return super.cancel();
    }

    /**
     * Running
     */
    @Override
    public void run()
    {
        // Counters advance even when the stack is down and nothing is sent. The first run after
        // the stack comes back may then fire every due refresh at once.
        millisSince += SipSimpleManager.REFRESH_RETRY_PERIOD_MILLIS;
        millisSinceReg += SipSimpleManager.REFRESH_RETRY_PERIOD_MILLIS;
        millisSinceKA += SipSimpleManager.REFRESH_RETRY_PERIOD_MILLIS;
        try
        {
            // This chain only logs. The decisions are made in refresh().
            if ((retriesWL > 0) || (retriesRLS > 0) || (retriesPub > 0) || (retriesRegister > 0))
            {
                AbstractIMPManager.logi(LOGTAG, "Will retry  retriesWL= " + retriesWL + ",retriesRLS=" + retriesRLS + ",retriesPub="
                        + retriesPub + ",retriesRegister=" + retriesRegister);
            }
            else if ((millisSince >= REFRESH_PERIOD) && (refreshWL || refreshRLS || refreshPub | refreshConference))
            {
                AbstractIMPManager.logi(LOGTAG, "Will refresh or retry; refreshWL= " + refreshWL + ",refreshRLS" + refreshRLS
                        + ",refreshPub=" + refreshPub + ", refreshConference=" + refreshConference);
            }
            else if ((millisSinceReg >= REFRESH_REG_PERIOD) && refreshRegister)
            {
                AbstractIMPManager.logi(LOGTAG, "Will refresh Registration");
            }
            else
            {
                AbstractIMPManager.logi(LOGTAG, "Nothing to refresh or retry ");
            }

            if (!manager.stackIsUp())
            {
                AbstractIMPManager.loge(LOGTAG, "The SIP stack is not up: cannot perform refresh tasks.");
            }
            else
            {
                refresh();
            }
        }
        catch (Throwable ex)
        {
            // Throwable is caught because an exception escaping run() ends the java.util.Timer
            // thread and cancels every task on it.
            AbstractIMPManager.loge(LOGTAG, "An exception occurred in refresh()", ex);
        }
    }

    /**
     * Refresh or retry all tasks if needed
     */
    public void refresh()
    {
        boolean actionPerformed = false;
        try
        {
            // Register retry handling is skipped once termination is requested, and the run goes
            // straight to the checks below.
            if (!manager.terminationRequested)
            {
                /*
                 * retry request
                 */
                if (retriesRegister > 0)
                {
                    AbstractIMPManager.loge(LOGTAG, "Retry of Registration requested... nb REGISTER rentries= " + retriesRegister);
                    // While logging in or reconnecting, the counter is left untouched and the run
                    // goes on to the normal refresh checks.
                    if ((manager.getLoginStatus() == TransportLoginStatus.LOGGING_IN)
                            || (manager.getLoginStatus() == TransportLoginStatus.RECONNECTING))
                    {
                        // do nothing
                        AbstractIMPManager.loge(LOGTAG, "But status indicates session is starting: doing nothing");
                    }
                    else
                    {
                        AbstractIMPManager.loge(LOGTAG, "STOPPING, REASON: too many failures");
                        // The RCS session is stopped on every run that reaches here, and the run
                        // ends. Example: counter 1 becomes 2, then 3, then 4. From 4 the counter
                        // stays, so each later run stops the session again and returns until
                        // setRetryRegister(false) clears it.
                        manager.stopRCSSession();
                        if (retriesRegister > MAX_RETRIES)
                        {
                            AbstractIMPManager.loge(LOGTAG, "Max retry reached (" + MAX_RETRIES
                                    + "). No automatic restart of registration. Manual restart required");
                            return;
                        }
                        else
                        {
                            retriesRegister++;
                            return;
                        }
                    }
                }
            }

            /*
             * If maximum number of retries has been reached for one of
             * the service, try a new REGISTER
             */

            synchronized (this)
            {
            if ((retriesRLS >= MAX_RETRIES) || (retriesWL >= MAX_RETRIES) || (retriesPub >= MAX_RETRIES))
            {
                // The service counters are not reset here, so retriesRegister grows on every run
                // while any service stays at MAX_RETRIES. The next run then takes the register
                // retry branch above.
                if (retriesRLS >= MAX_RETRIES)
                {
                    AbstractIMPManager.loge(LOGTAG, "Max retries on RLS Subscription reached. Registration retry will be asked");
                }
                if (retriesWL >= MAX_RETRIES)
                {
                    AbstractIMPManager.loge(LOGTAG, "Max retries on WL Subscription reached. Registration retry will be asked");
                }
                if (retriesPub >= MAX_RETRIES)
                {
                    AbstractIMPManager.loge(LOGTAG, "Max retries on Publication reached. Registration retry will be asked");
                }
                retriesRegister++;
            }
            }

            // millisSince is shared by RLS, WL, publication and conference. It is zeroed only
            // after one of them refreshes, so all due refreshes go out in the same run.
            boolean resetRefreshPeriod = false;
            /*
             * refresh or retry if needed
             */
            // REGISTER refresh
            if (manager.terminationRequestedByUser())
            {
                AbstractIMPManager.logw(LOGTAG, "Termination requested by user, Register Refresh/Retry canceled");
            }
            else if ((millisSinceReg >= REFRESH_REG_PERIOD) && refreshRegister)
            {
                AbstractIMPManager.logi(LOGTAG, "Will refresh REgistration");
                manager.reregister();
                // Only the registration counter restarts here. The subscription counter is handled
                // by resetRefreshPeriod.
                millisSinceReg = 0;
                actionPerformed = true;
            }
            // RLS refresh and retry
            if ((manager.getRLSNotifyManager() != null) && manager.getRLSNotifyManager().terminationRequestedByUser())
            {
                AbstractIMPManager.logw(LOGTAG, "Termination requested by user, RLS Refresh/Retry canceled");
            }
            else if ((millisSince >= REFRESH_PERIOD) && refreshRLS && (manager.getRLSNotifyManager() != null))
            {
                AbstractIMPManager.logi(LOGTAG, "Will refresh RLS");
                manager.getRLSNotifyManager().sendRlsSubscribe(false);
                resetRefreshPeriod = true;
                actionPerformed = true;
            }
            else if ((retriesRLS > 1) && (retriesRLS < MAX_RETRIES) && (manager.getRLSNotifyManager() != null))
            {
                AbstractIMPManager.logi(LOGTAG, "Will retry RLS");
                manager.getRLSNotifyManager().sendRlsSubscribe(true);
                actionPerformed = true;
            }
            // WL refresh and retry
            if ((manager.getWLNotifyManager() != null) && manager.getWLNotifyManager().terminationRequestedByUser())
            {
                AbstractIMPManager.logw(LOGTAG, "Termination requested by user, WL Refresh/Retry canceled");
            }
            else if ((millisSince >= REFRESH_PERIOD) && refreshWL && (manager.getWLNotifyManager() != null))
            {
                AbstractIMPManager.logi(LOGTAG, "Will refresh WL");
                manager.getWLNotifyManager().sendWinfoSubscribe(false);
                resetRefreshPeriod = true;
                actionPerformed = true;
            }
            else if ((retriesWL > 1) && (retriesWL < MAX_RETRIES) && (manager.getWLNotifyManager() != null))
            {
                AbstractIMPManager.logi(LOGTAG, "Will retry WL");
                manager.getWLNotifyManager().sendWinfoSubscribe(true);
                actionPerformed = true;
            }
            // PUB refresh and retry
            if ((manager.getPublisher() != null) && manager.getPublisher().terminationRequestedByUser())
            {
                AbstractIMPManager.logw(LOGTAG, "Termination requested by user, Pub Refresh/Retry canceled");
            }
            else if ((millisSince >= REFRESH_PERIOD) && refreshPub && (manager.getPublisher() != null))
            {
                AbstractIMPManager.logi(LOGTAG, "Will refresh Pub");
                manager.getPublisher().sendPublish(false);
                resetRefreshPeriod = true;
                actionPerformed = true;
            }
            else if ((retriesPub > 1) && (retriesPub < MAX_RETRIES) && (manager.getPublisher() != null))
            {
                AbstractIMPManager.logi(LOGTAG, "Will retry Pub");
                manager.getPublisher().sendPublish(true);
                actionPerformed = true;
            }

            // Conference refresh only
            if ((manager.getConferenceNotifyManager() != null) && manager.getConferenceNotifyManager().terminationRequestedByUser())
            {
                AbstractIMPManager.logw(LOGTAG, "Termination requested by user, Conference Refresh canceled");
            }
            else if ((millisSince >= REFRESH_PERIOD) && refreshConference && (manager.getConferenceNotifyManager() != null))
            {
                AbstractIMPManager.logi(LOGTAG, "Will refresh Conference subscriptions");
                manager.getConferenceNotifyManager().sendGlobalConferenceSubscribe(false);
                resetRefreshPeriod = true;
                actionPerformed = true;
            }
            else
            {
                // ONLY Refresh, No retry for conference subscriptions ...
                AbstractIMPManager.logi(LOGTAG, "No retry for conference subscriptions ....");
            }

            /*
             * No action performed: do a keep-alive
             */
            if ((millisSinceKA >= KEEPALIVE_PERIOD) && !actionPerformed)
            {
                manager.sendOptions();
            }
            /*
             * restart the refresh period once a refresh was sent
             */
            if (resetRefreshPeriod)
            {
                millisSince = 0;
            }
        }
        catch (SipException e)
        {
            // Only a SIP stack error stops the stack. Other failures are logged, and the next run
            // tries again.
            manager.onErrorStopStack("RefreshTask: Error raised by the SIP stack ==> FATAL  ==> stopping stack", e);
        }
        catch (InvalidArgumentException e)
        {
            AbstractIMPManager.loge(LOGTAG, "Error", e);
        }
        catch (IMPException e)
        {
            AbstractIMPManager.loge(LOGTAG, "Error", e);
        }
        catch (Throwable t)
        {
            AbstractIMPManager.loge(LOGTAG, "Unexpected error during refresh or retry " + t.getMessage()
                    + " see console for stack trace");
            t.printStackTrace();
        }
    }

    /**
     * Marks that a keep-alive OPTIONS response was received
     */
    public synchronized void setOptionsKeepAliveResponseReceived()
    {
        // Called when the OPTIONS response arrives, restarting the keep-alive wait.
        millisSinceKA = 0;
    }

    /**
     * Sets retries for WL subscriptions
     * 
     * @param status
     *            Do we do an additional retry
     */
    public synchronized void setRetryWL(boolean status)
    {
        // Every failure report adds one, and any success report clears the counter. The same rule
        // applies to the other setRetry methods.
        if (status)
        {
            retriesWL++;
        }
        else
        {
            retriesWL = 0;
        }
        AbstractIMPManager.logi(LOGTAG, "Retry of WL subscriptiions is now " + retriesWL);
    }

    /**
     * Sets refresh for WL subscriptions
     * 
     * @param status
     *            Do we do a refresh
     */
    public synchronized void setRefreshWL(boolean status)
    {
        refreshWL = status;
        AbstractIMPManager.logi(LOGTAG, "Refresh  of WL subscriptiions is now " + refreshWL);
    }

    /**
     * Sets retries for RLS subscriptions
     * 
     * @param status
     *            Do we do an additional retry
     */
    public synchronized void setRetryRLS(boolean status)
    {
        if (status)
        {
            retriesRLS++;
        }
        else
        {
            retriesRLS = 0;
        }
        AbstractIMPManager.logi(LOGTAG, "Retry of RLS subscriptiions is now " + retriesRLS);
    }

    /**
     * Sets refresh for RLS subscriptions
     * 
     * @param status
     *            Do we do a refresh
     */
    public synchronized void setRefreshRLS(boolean status)
    {
        refreshRLS = status;
        AbstractIMPManager.logi(LOGTAG, "Refresh of RLS subscriptiions is now " + refreshRLS);
    }

    /**
     * Sets retries for publication requests
     * 
     * @param status
     *            Do we do an additional retry
     */
    public synchronized void setRetryPublish(boolean status)
    {
        if (status)
        {
            retriesPub++;
        }
        else
        {
            retriesPub = 0;
        }
        AbstractIMPManager.logi(LOGTAG, "Retry of Publications  is now " + retriesPub);
    }

    /**
     * Sets refresh for publication requests
     * 
     * @param status
     *            Do we do a refresh
     */
    public synchronized void setRefreshPublish(boolean status)
    {
        refreshPub = status;
        AbstractIMPManager.logi(LOGTAG, "Refresh  of  publications is now " + refreshPub);
    }

    /**
     * Sets refresh for conference requests only (retry not implemented)
     * 
     * @param status
     *            Do we do a refresh
     */
    public synchronized void setRefreshConference(boolean status)
    {
        refreshConference = status;
        AbstractIMPManager.logi(LOGTAG, "Refresh  of  conference subscriptions is now " + refreshConference);
    }

    /**
     * Sets retries for REGISTER requests
     * 
     * @param status
     *            Do we do an additional retry
     */
    public synchronized void setRetryRegister(boolean status)
    {
        if (status)
        {
            retriesRegister++;
        }
        else
        {
            retriesRegister = 0;
        }
        AbstractIMPManager.logi(LOGTAG, "Retry of RLS subscriptiions is now " + retriesRegister);
    }

    /**
     * Sets refresh for Register requests
     * 
     * @param status
     *            Do we do a refresh
     */
    public synchronized void setRefreshRegister(boolean status)
    {
        refreshRegister = status;
        AbstractIMPManager.logi(LOGTAG, "Refresh of Registration  is now " + refreshRegister + " for timertask " + this);
    }

    /**
     * Request a new retry for WL
     * 
     * @return Do we retry
     */
    public boolean retryWL()
    {
        // Allows counters of 0 to 3 inclusive, one more than refresh() acts on before escalating
        // to REGISTER.
        return retriesWL <= MAX_RETRIES;
    }

    /**
     * Request a new retry for RLS
     * 
     * @return Do we retry
     */
    public boolean retryRLS()
    {
        return retriesRLS <= MAX_RETRIES;
    }

    /**
     * Request a new retry for publication
     * 
     * @return Do we retry
     */
    public boolean retryPub()
    {
        return retriesPub <= MAX_RETRIES;
    }

    /**
     * Request a new retry for register
     * 
     * @return Do we retry
     */
    public boolean retryRegister()
    {
        return retriesRegister <= MAX_RETRIES;
    }
}
