/*
 * Runs a SIM contact import on a background thread and turns the import's callbacks into
 * broadcasts for the app's UI. onCreate keeps the context from the service manager. onStart
 * registers a receiver for start and stop requests and launches a first import. The receiver then
 * starts further imports or cancels the running one. Imports wait on a shared lock so they run one
 * at a time, and a volatile cancel flag plus the current SimImport's cancel() stop them.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.BImportAbstract;

import java.util.List;
import java.util.Map;

/**
 * Service component which is responsible for the copy of sim contact.
 */
public class SimManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener {
    /**
     * Component name.
     */
    public static final String       NAME           = "SimManager";

    /**
     * Both request actions share this prefix, and the receiver matches them ignoring case.
     */
    public static final String       PREFIX         = "com.dalvato.phonebook.SimManager.";
    public static final String       ACTION_IMPORT_START
                                                    = PREFIX + "action.importstart";
    public static final String       ACTION_IMPORT_STOP
                                                    = PREFIX + "action.importclose";

    /** Debug tag. */
    private static final String TAG = "SimManager - ";

    /** To know if import loop has to continue. */
    private volatile boolean        mCanceled      = false;

    /** Current sim import. */
    private volatile SimImport      mSimImport     = null;

    /** Runs imports one at a time. */
    private final Object            mImportLock    = new Object();

    /** Service status. */
    private boolean                 mbStarted      = false;

    /** To know if Broadcast receiver is registered. */
    private boolean                 mRegistered    = false;

    /** Context of service. */
    private Context                 mContext;

    /**
     * start the sim import
     * @param a_Context 
     *            : the application or activity context
     */
    public static final void startSimCopy( Context a_Context ) {
        // setPackage limits delivery to receivers in the caller's own package, so the request only
        // reaches this component if its receiver was registered in that package.
        a_Context.sendBroadcast(new Intent( ACTION_IMPORT_START ).setPackage( a_Context.getPackageName() ));
    }

    /**
     * stop the sim import
     * @param a_Context 
     *            : the application or activity context 
     */
    public static final void stopSimCopy( Context a_Context ) {
        a_Context.sendBroadcast(new Intent( ACTION_IMPORT_STOP ).setPackage( a_Context.getPackageName() ));
    }

    @Override
    public ShareObject getShareObject() {
        // No shared object, binding or database components are offered, so callers get null from
        // each of these.
        return null;
    }

    @Override
    public boolean isStarted() {
        // Only open() assigns mbStarted, so this returns true from the first onStart onward,
        // including after close().
        if ( AppConfig.DEBUG ) {
            Log.d( "PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
        }

        return mbStarted;
    }

    @Override
    public Object onBind( Object a_intent ) {
        return null;
    }

    @Override
    public void onCreate( IServiceManager a_ServiceManager,
                          ServiceParserConfig.TServiceParameters a_ConfigParams,
                          Map a_References ) {
        // onCreate must run before onStart or any request, since every later method reads the
        // mContext captured here.
        if ( AppConfig.DEBUG ) {
            Log.v( "PHONEBOOK", TAG + "onCreate");
        }

        // Retrieves the context from service manager
        mContext = a_ServiceManager.getContext();
    }

    @Override
    public void onUpgrade( int a_OldVersion, int a_NewVersion ) {
    }

    private void registerBroadcast() {
        if ( AppConfig.DEBUG ) {
            Log.d( "PHONEBOOK", TAG + "registerBroadcast()");
        }

        // Registers for import start and stop requests.
        IntentFilter filters = new IntentFilter( ACTION_IMPORT_START );
        filters.addAction( ACTION_IMPORT_STOP );
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending it start or stop requests, while
        // older versions use the two-argument form.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            mContext.registerReceiver( mBroadcastReceiver, filters, Context.RECEIVER_NOT_EXPORTED );
        } else {
            mContext.registerReceiver( mBroadcastReceiver, filters );
        }

        // The flag lets unregisterBroadcast skip the call when nothing is registered, because
        // unregisterReceiver throws IllegalArgumentException for an unknown receiver.
        mRegistered = true;
    }

    private void unregisterBroadcast() {
        if ( AppConfig.DEBUG ) {
            Log.d( "PHONEBOOK", TAG + "unregisterBroadcast()");
        }

        if ( mRegistered ) {
            mContext.unregisterReceiver( mBroadcastReceiver );
            mRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        if ( AppConfig.DEBUG ) {
            Log.v( "PHONEBOOK", TAG + "onDestroy");
        }

        // Unregisters for import requests.
        unregisterBroadcast();

        // Unregistering first means no new start request can arrive after close() and reset
        // mCanceled to false.
        close();
    }

    @Override
    public void onStart( Object a_Params ) {
        if ( AppConfig.DEBUG ) {
            Log.v( "PHONEBOOK", TAG + "onStart");
        }

        // The receiver is registered before the first import begins, so a stop request sent during
        // that import is handled.
        open();
        start();
    }

    @Override
    public List getDatabaseComponents() {
        return null;
    }

    protected void open() {
        if ( AppConfig.DEBUG ) {
            Log.v( "PHONEBOOK", TAG + "open");
        }
        mbStarted = true;

        registerBroadcast();
    }

    protected void close() {
        if ( AppConfig.DEBUG ) {
            Log.v( "PHONEBOOK", TAG + "close");
        }

        cancel();
        // mSimImport holds the most recent import whether it is still running or has finished.
        if ( mSimImport != null ) {
            mSimImport.close();
        }
    }

    private void start() {
        if ( AppConfig.DEBUG ) {
            Log.d( "PHONEBOOK", TAG + "startImport()");
        }

        // mCanceled is reset under the same monitor that cancel() and the worker's check use, so a
        // cancel cannot slip between the worker's check and its assignment of mSimImport.
        synchronized ( this ) {
            mCanceled = false;
        }
        Thread t = new Thread() {
            @Override
            public void run() {
                SimImport simImport;
                // mImportLock is held for the whole import, so a second start waits until the
                // first finishes. The monitor on SimManager is held only briefly, so cancel() can
                // still run mid-import. For example, if start, start and stop arrive in turn, the
                // second thread waits, stop sets mCanceled, and that thread returns on getting the
                // lock.
                synchronized ( mImportLock ) {
                    synchronized ( SimManager.this ) {
                        // A stop that arrives after start() but before this thread gets the lock
                        // has already set mCanceled, so no import is created.
                        if ( mCanceled ) {
                            return;
                        }
                        // getThis() passes the SimManager as the import's listener, because a
                        // plain this here would be the Thread.
                        mSimImport = new SimImport( mContext, getThis() );
                        simImport = mSimImport;
                    }
                    startImport( simImport );
                }
            }
        };
        t.start();
    }

    private SimManager getThis() {
        return this;
    }

    private Intent newAppIntent( String a_Action ) {
        Intent intent = new Intent( a_Action );
        intent.setPackage( mContext.getPackageName() );
        return intent;
    }

    private void startImport( BImportAbstract a_ImportObj ) {
        // This check is made without a lock; a cancel that comes after it reaches the import
        // through SimImport.cancel() in cancel().
        if ( !mCanceled ) {
            try {
                // The steps run in order: query, announce the count, import, then announce the
                // end. An InterruptedException skips the remaining steps, including sendEnd, and
                // is only logged in debug builds.
                a_ImportObj.startQuery();
                a_ImportObj.sendCount();
                a_ImportObj.invokeImport();
                a_ImportObj.sendEnd();
            }
            catch ( InterruptedException e ) {
                if ( AppConfig.DEBUG ) {
                    Log.d( "PHONEBOOK", TAG + "startImport", e );
                }
            }
        }
    }

    private synchronized void cancel() {
        // The flag is set before the current import is cancelled, so a worker still waiting on the
        // lock also sees the cancel and stops.
        mCanceled = true;
        if ( mSimImport != null ) {
            mSimImport.cancel();
        }
    }

    /**
     * 
     * @see com.dalvato.tools.BImportAbstract.IImportListener#sendCount(int)
     */
    @Override
    public void sendCount( int a_Count ) {
        // Every progress broadcast uses newAppIntent, so it only reaches receivers in this app's
        // package.
        Intent intent = newAppIntent( "com.dalvato.phonebook."
                                    + "UIImportBroadcastReceiver.action.sendcount" );
        intent.putExtra( "com.dalvato.phonebook."
                         + "UIImportBroadcastReceiver.msg.sendcount", a_Count );
        mContext.sendBroadcast( intent );
    }

    /**
     * 
     * @see com.dalvato.tools.BImportAbstract.IImportListener#sendEnd()
     */
    @Override
    public void sendEnd() {
        Intent intent = newAppIntent( "com.dalvato.phonebook."
                                    + "UIImportBroadcastReceiver.action.importend" );
        mContext.sendBroadcast( intent );
    }

    /**
     * 
     * @see com.dalvato.tools.BImportAbstract.IImportListener#sendEnd(int)
     */
    @Override
    public void sendEnd( int a_Count ) {
        // This uses the same importend action as sendEnd() but adds the count under the sendcount
        // key; sendEnd() sends the action without that extra.
        Intent intent = newAppIntent( "com.dalvato.phonebook."
                                    + "UIImportBroadcastReceiver.action.importend" );
        intent.putExtra( "com.dalvato.phonebook."
                         + "UIImportBroadcastReceiver.msg.sendcount", a_Count );
        mContext.sendBroadcast( intent );
    }

    /**
     * 
     * @see com.dalvato.tools.BImportAbstract.IImportListener#sendProgress(int)
     */
    @Override
    public void sendProgress( int a_Progress ) {
        Intent intent = newAppIntent( "com.dalvato.phonebook."
                                    + "UIImportBroadcastReceiver.action.updateprogress" );
        intent.putExtra( "com.dalvato.phonebook." + "UIImportBroadcastReceiver.msg.updateprogress",
                         a_Progress );
        mContext.sendBroadcast( intent );
    }

    /**
     * 
     * @see com.dalvato.tools.BImportAbstract.IImportListener#sendItemName(java.lang.String)
     */
    @Override
    public void sendItemName( String a_ItemName ) {
        Intent intent = newAppIntent( "com.dalvato.phonebook."
                                    + "UIImportBroadcastReceiver.action.updateitemname" );
        intent.putExtra( "com.dalvato.phonebook."
                         + "UIImportBroadcastReceiver.msg.updateitemname", a_ItemName );
        mContext.sendBroadcast( intent );
    }

    /**
     * 
     * @see com.dalvato.tools.BImportAbstract.IImportListener#sendText(int)
     */
    @Override
    public void sendText( int a_Text ) {
        // The int is passed on unchanged as the updatetext extra.
        Intent intent = newAppIntent( "com.dalvato.phonebook."
                                    + "UIImportBroadcastReceiver.action.updatetext" );
        intent.putExtra( "com.dalvato.phonebook." + "UIImportBroadcastReceiver.msg.updatetext", a_Text );
        mContext.sendBroadcast( intent );
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context a_Context, Intent a_Intent ) {
            if ( AppConfig.DEBUG ) {
                Log.d( "PHONEBOOK", TAG + "onReceive " + a_Intent.toString());
            }

            // getAction() is compared ignoring case, and a start request spawns a new worker
            // thread each time, queued behind any running import by mImportLock.
            if ( a_Intent.getAction().equalsIgnoreCase( ACTION_IMPORT_START )) {
                if ( AppConfig.DEBUG ) {
                    Log.d( "PHONEBOOK", TAG + "onReceive(): action import start" );
                }
                start();
            }
            else if ( a_Intent.getAction().equalsIgnoreCase( ACTION_IMPORT_STOP )) {
                if ( AppConfig.DEBUG ) {
                    Log.d( "PHONEBOOK", TAG + "onReceive(): action import stop" );
                }
                // close() cancels the import but leaves the receiver registered, so a later start
                // request can still begin a new import.
                close();
            }
        }
    };

}
