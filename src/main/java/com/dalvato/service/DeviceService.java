/*
 * Hosts a set of pluggable components inside one Android service. onCreate compares the version
 * code saved in the "coreservice" preferences with the installed package's version code, registers
 * a receiver for start commands, has a ServiceFactory build the components from the XML config,
 * and then saves the new version code. The static helpers broadcast start commands, which
 * CmdsReceiver handles on a LowPriorityThread by calling the factory. The factory calls back
 * startComponent, which posts each component's onStart to the main-thread Handler. Binding passes
 * the service-name extra to the factory, and onDestroy unregisters the receiver, destroys the
 * components and broadcasts ACTION_SERVICE_STOPPED.
 */
package com.dalvato.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.LowPriorityThread;

import java.util.List;

/**
 * Generic device service
 */
public class DeviceService extends Service implements IServiceManager {
    /**
     * Debug TAG
     */
    private static final String TAG = "DeviceService - ";

    /**
     * Broadcasted action prefix
     */
    private static final String ACTION_PREFIX = DeviceService.class.getName() + ".phonebook.";

    /**
     * Broadcasted service started action
     */
    public static final String ACTION_SERVICE_STARTED = "com.dalvato.app.service.phonebook.service.started";

    /**
     * Broadcasted service stopped action
     */
    public static final String ACTION_SERVICE_STOPPED = "com.dalvato.app.service.phonebook.service.stopped";

    /**
     * Receive intent to start a service manager
     */
    private static final String ACTION_START_SERVICE = ACTION_PREFIX + "ACTION_START_SERVICE";

    /**
     * Receive intent to start all service manager
     */
    private static final String ACTION_START_ALL_SERVICES = ACTION_PREFIX + "ACTION_START_ALL_SERVICES";

    /**
     * Broadcasted all managers started action
     */
    public static final String ACTION_ALL_MANAGERS_STARTED = "com.dalvato.app.service.phonebook.allmanagers.started";

    /**
     * Manager started action
     */
    public static final String ACTION_MANAGER_STARTED = "com.dalvato.app.service.phonebook.manager.started";

    /**
     * Intent extra name
     */
    private static final String EXTRA_SERVICE_NAME = "serviceName";

    /**
     * Intent extra name
     */
    private static final String EXTRA_SERVICE_PARAM = "serviceParam";

    /**
     * service factory
     */
    private ServiceFactory _ServiceFactory;

    /**
     * Handler used to start components
     */
    private Handler _Handler = new Handler();

    /**
     * Receiver of the commands of this service
     */
    private CmdsReceiver mCmdsReceiver;

    /**
     * Register the receiver of the commands of this service
     */
    private void registerReceiver() {
        //RECEPTION DES COMMANDES DANS UN BROADCAST
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "registerReceiver, " + ACTION_START_SERVICE);
        }

        // Both command actions go to one receiver, which tells them apart by action in
        // CmdsReceiver.onReceive.
        IntentFilter filter = new IntentFilter(ACTION_START_SERVICE);
        filter.addAction(ACTION_START_ALL_SERVICES);

        // The single instance is kept so that unregisterReceiver removes the same object that was
        // registered, and so that its starting-all flag persists across broadcasts.
        if (mCmdsReceiver == null) {
            mCmdsReceiver = new CmdsReceiver();
        }

        // Only senders holding AppConfig.PERMISSION_BROADCAST are delivered. The null scheduler
        // makes onReceive run on the main thread, which is why the receiver moves the work to its
        // own thread.
        registerReceiver(mCmdsReceiver, filter, AppConfig.PERMISSION_BROADCAST, null);
    }

    /**
     * Unregister the receiver of the commands of this service
     */
    private void unregisterReceiver() {
        unregisterReceiver(mCmdsReceiver);
    }

    /**
     * Sends a broadcast and does not start the Android service itself, so it has an effect only
     * while a DeviceService is created and its receiver is registered.
     */
    public static void startAllServices(final Context a_Context) {
        final Intent i = new Intent(ACTION_START_ALL_SERVICES);
        a_Context.sendBroadcast(i);
    }

    /**
     * The name selects a component in the factory's map. The params bundle travels as
     * EXTRA_SERVICE_PARAM and reaches the component's onStart through getBundleExtra. A null name
     * makes the factory return false, so no ACTION_MANAGER_STARTED is sent.
     */
    public static void startService(final Context a_Context, final String a_ServiceName, final Bundle a_Params) {
        final Intent i = new Intent(ACTION_START_SERVICE);
        i.putExtra(EXTRA_SERVICE_NAME, a_ServiceName);
        i.putExtra(EXTRA_SERVICE_PARAM, a_Params);
        a_Context.sendBroadcast(i);
    }

    /**
     * Creates the class through its public no-argument constructor. Each of the three caught
     * failures returns null and is logged only in debug builds.
     */
    public static IDatabaseProviderComponent newDatabaseProviderComponent(final String a_Class) {
        try {
            return (IDatabaseProviderComponent) Class.forName(a_Class).newInstance();
        } catch (final IllegalAccessException ex) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "IllegalAccessException : ", ex);
            }
        } catch (final InstantiationException ex) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "InstantiationException : ", ex);
            }
        } catch (final ClassNotFoundException ex) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "ClassNotFoundException : ", ex);
            }
        }

        return null;
    }

    /**
     * Same reflective construction as newDatabaseProviderComponent, cast to IDatabaseComponent
     * instead.
     */
    public static IDatabaseComponent newDatabaseComponent(final String a_Class) {
        try {
            return (IDatabaseComponent) Class.forName(a_Class).newInstance();
        } catch (final IllegalAccessException ex) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "IllegalAccessException : ", ex);
            }
        } catch (final InstantiationException ex) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "InstantiationException : ", ex);
            }
        } catch (final ClassNotFoundException ex) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "ClassNotFoundException : ", ex);
            }
        }

        return null;
    }

    /** 
     * @see android.app.Service#onStart(Intent, int)
     */
    @Override
    public void onStart(Intent a_Intent, int a_StartId) {
        // The legacy start callback takes the same path as onStartCommand.
        handleCommand(a_Intent);
    }

    /** 
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent a_Intent, int a_Flags, int a_StartId) {
        handleCommand(a_Intent);
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent. handleCommand ignores its intent, so a null one does no harm.
        return START_STICKY;
    }

    /**
     * @see android.app.Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(final Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "onBind, intent = " + a_Intent);
        }

        // The name extra comes from the static bindService helper. Without it the factory binds to
        // the first component that returns a binder, and that object is cast to IBinder here.
        return (IBinder) _ServiceFactory.onBind(a_Intent, a_Intent.getStringExtra(EXTRA_SERVICE_NAME));
    }

    /**
     * @see com.dalvato.service.IServiceManager#onStartComponent(java.lang.Object,
     *      com.dalvato.service.IServiceComponent)
     */
    @Override
    public void onStartComponent(final Object a_Intent, final IServiceComponent a_Component) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "start component " + a_Component.getClass().getName());
        }

        // Unlike startComponent, this runs onStart synchronously on the caller's thread. The
        // factory's onBind relies on this so the component is started before its onBind is called.
        a_Component.onStart(getBundleExtra((Intent) a_Intent, EXTRA_SERVICE_PARAM));
    }

    /**
     * Returns null when the intent is null or has no such extra, so a component's onStart can
     * receive null.
     */
    private Bundle getBundleExtra(final Intent a_Intent, final String a_Name) {
        Bundle bundle = null;

        if (a_Intent != null) {
            bundle = a_Intent.getBundleExtra(a_Name);
        }

        return bundle;
    }

    public static boolean bindService(final Context a_Context,
            final Class<? extends DeviceService> specificServiveFactory, final String a_ServiceName,
            final ServiceConnection conn) {
        // An explicit intent to the concrete subclass. BIND_AUTO_CREATE creates the service,
        // running onCreate and the factory, if it is not already running.
        final Intent i = new Intent(a_Context, specificServiveFactory);
        i.putExtra(EXTRA_SERVICE_NAME, a_ServiceName);
        return a_Context.bindService(i, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * get the version code
     * 
     * @param a_Context
     *            the context use to get package manager and the package name
     * @return the version or -1 if not found
     */
    public static int getVersionCode(final Context a_Context) {
        // -1 is the same default onCreate reads from preferences. On a first install, stored -1
        // against installed 12 differs, so each component gets onUpgrade(-1, 12).
        int versionCode = -1;

        PackageManager pm = a_Context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(a_Context.getPackageName(), 0);

            if (pi != null) {
                versionCode = pi.versionCode;
            }
        } catch (Exception e) {
            // Logged even outside debug builds, unlike most logging here.
            Log.e("PHONEBOOK", TAG + "getVersionCode", e);
        }

        return versionCode;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "onCreate");
        }

        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences preferences = getContext().getSharedPreferences("coreservice", 0);
        final int lastVersionCode = preferences.getInt("versionCode", -1);
        final int newVersionCode = getVersionCode(this);

        // Registered before the factory opens, so start commands are accepted from this point on.
        registerReceiver();

        _ServiceFactory = new ServiceFactory(this);

        // open returns false only when the config lists no components. stopSelf asks for the
        // service to stop, but the rest of onCreate still runs, including the version write.
        if (!_ServiceFactory.open(lastVersionCode, newVersionCode)) {
            stopSelf();
        }

        // Writes only when the version changed. commit stores synchronously, so the next onCreate
        // compares equal and skips onUpgrade.
        if (lastVersionCode != newVersionCode) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("versionCode", newVersionCode);
            editor.commit();
        }
    }

    /** 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "onDestroy");
        }

        // Unregistering first stops new start commands from being dispatched to components that
        // are about to be destroyed.
        unregisterReceiver();
        _ServiceFactory.close();
        sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));
        super.onDestroy();
    }

    /**
     * handle the intent sends to this Service
     * 
     * @param a_Intent
     */
    private void handleCommand(final Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "handleCommand, service started");
        }

        // Each start request, including sticky restarts, re-announces the service. The intent's
        // contents are not used.
        sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
    }

    /**
     * receive broadcasted commands to start service components
     */
    public class CmdsReceiver extends BroadcastReceiver {
        /** boolean is used to avoid multiples starting **/
        private boolean mIsStartingAllServices = false;

        /**
         * A test-and-set under the receiver's monitor. Of two start-all broadcasts handled on
         * separate threads, only the first gets true, and the second logs and is dropped.
         */
        private synchronized boolean beginStartingAllServices() {
            if (mIsStartingAllServices) {
                return false;
            }
            mIsStartingAllServices = true;
            return true;
        }

        private synchronized void endStartingAllServices() {
            mIsStartingAllServices = false;
        }

        /**
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            // the commands are handled in a LowPriorityThread
            new LowPriorityThread() {
                // Runs off the main thread, so the factory is reached concurrently with
                // main-thread callbacks.
                @Override
                public void run() {
                    //TRAITEMENT DES COMMANDES
                    if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SERVICE)) {
                        final String serviceName = a_Intent.getStringExtra(EXTRA_SERVICE_NAME);
                        // True only when the name is known and that component is not yet started.
                        // Its onStart is then posted to the main Handler, so
                        // ACTION_MANAGER_STARTED can be sent before onStart has run.
                        if (_ServiceFactory.startComponent(a_Intent, serviceName)) {
                            sendBroadcast(new Intent(ACTION_MANAGER_STARTED).putExtra(EXTRA_SERVICE_NAME, serviceName));
                        }
                    } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_ALL_SERVICES)) {
                        if (beginStartingAllServices()) {
                            _ServiceFactory.startAllComponent(a_Intent);
                            // Sent once startAllComponent has posted the starts, not once every
                            // component's onStart has finished.
                            sendBroadcast(new Intent(ACTION_ALL_MANAGERS_STARTED));
                            endStartingAllServices();
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.e("PHONEBOOK", TAG + "managers are already being started");
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * @see com.dalvato.service.IServiceManager#debug(java.lang.String)
     */
    @Override
    public void debug(final String a_Text) {
        // debug, warning and error all drop their text outside debug builds.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + a_Text);
        }
    }

    /**
     * @see com.dalvato.service.IServiceManager#warning(java.lang.String)
     */
    @Override
    public void warning(final String a_Text) {
        if (AppConfig.DEBUG) {
            Log.w("PHONEBOOK", TAG + a_Text);
        }
    }

    /**
     * @see com.dalvato.service.IServiceManager#error(java.lang.String)
     */
    @Override
    public void error(final String a_Text) {
        if (AppConfig.DEBUG) {
            Log.e("PHONEBOOK", TAG + a_Text);
        }
    }

    /**
     * @see com.dalvato.service.IServiceManager#startComponent(java.lang.Object,
     *      com.dalvato.service.IServiceComponent)
     */
    @Override
    public void startComponent(final Object a_Intent, final IServiceComponent component) {
        // Posting moves onStart from the receiver's worker thread to the Handler's thread. For a
        // service, that Handler is bound to the main looper because the service is constructed on
        // the main thread.
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                component.onStart(getBundleExtra((Intent) a_Intent, EXTRA_SERVICE_PARAM));
            }
        });
    }

    /**
     * @see com.dalvato.service.IServiceManager#getContext()
     */
    @Override
    public Context getContext() {
        // The service itself serves as the Context for components and for the preferences read.
        return this;
    }

    /**
     * @see com.dalvato.service.IServiceManager#loadConfig()
     */
    @Override
    public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
        // Parses R.xml.servicefactory and returns the component list that ServiceFactory.open
        // iterates.
        final DeviceServiceParserConfig parserConfig = new DeviceServiceParserConfig();

        parserConfig.loadAndParse(getResources());

        return parserConfig.getServiceComponents();
    }
}
