/*
 * Tracks device connectivity through CONNECTIVITY_CHANGE broadcasts and tells registered listeners
 * whether the network was lost, came back, or switched to another type. open and close register
 * and unregister the receiver with the context. onReceive compares the type in each broadcast's
 * network info with the last connected type stored in miCurrentNetworkType and chooses which
 * listener callback to fire, calling every listener in registration order. close also clears the
 * listener list.
 */
package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkManager extends BroadcastReceiver {
    private static final String TAG = "NetworkManager - ";
    /**
     * Type of the last connected network, or -1 until a connected broadcast arrives.
     */
    private int miCurrentNetworkType;
    private final IntentFilter mIntentFilterConnectivitChanged;
    private Context mContext;
    public ConnectivityManager mConnectivityManager;
    private List<NetworkManager.NetworkEventListener> mNetworkEventListenerList;

    public NetworkManager(Context a_Context) {
        this.miCurrentNetworkType = -1;
        this.mIntentFilterConnectivitChanged = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.mNetworkEventListenerList = null;
        if(AppConfig.VERBOSE) {
            Log.d("PHONEBOOK", "NetworkManager - constructor");
        }

        this.mContext = a_Context;
        // Looked up once here and checked for null in onReceive, where a null manager makes the
        // broadcast be ignored.
        this.mConnectivityManager = (ConnectivityManager)this.mContext.getSystemService("connectivity");
        this.mNetworkEventListenerList = new ArrayList();
    }

    /**
     * Registering twice on the same context without a close in between would deliver each
     * broadcast twice.
     */
    public void open() {
        if(AppConfig.DEBUG) {
            Log.v("PHONEBOOK", "NetworkManager - open");
        }

        if(this.mContext != null) {
            this.mContext.registerReceiver(this, this.mIntentFilterConnectivitChanged);
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "NetworkManager - open mContext null");
        }

    }

    /**
     * Passing null to unregisterEventListener empties the listener list, so after close no
     * listener receives callbacks even if open is called again.
     */
    public void close() {
        if(AppConfig.DEBUG) {
            Log.v("PHONEBOOK", "NetworkManager - close");
        }

        if(this.mContext != null) {
            this.mContext.unregisterReceiver(this);
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "NetworkManager - close mContext null");
        }

        this.unregisterEventListener((NetworkManager.NetworkEventListener)null);
    }

    /**
     * Runs on the thread the receiver was registered for, the main thread with this
     * registerReceiver call, so listeners run there and should return quickly.
     */
    public void onReceive(Context a_Context, Intent a_Intent) {
        if(AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "NetworkManager - onReceive " + a_Intent.toString());
        }

        String sAction = a_Intent.getAction();
        if(sAction.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
            if(AppConfig.DEBUG) {
                Log.d("PHONEBOOK", "NetworkManager - onReceive ConnectivityManager.CONNECTIVITY_ACTION");
            }

            if(this.mConnectivityManager != null) {
                // The network info extra is read without a null check, so each handled broadcast
                // must carry it.
                NetworkInfo oNetworkInfo = a_Intent.getParcelableExtra("networkInfo");
                int iNetworkInfoType = oNetworkInfo.getType();
                if(AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", "NetworkManager - onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetworkInfoType" + iNetworkInfoType);
                }

                // A type change that arrives disconnected is ignored: only a connected type is
                // recorded, so the later loss of that type still gives networkDisConnected.
                // Example: Wi-Fi connected from -1 is recorded silently; Wi-Fi lost gives
                // networkDisConnected; mobile connected then gives networkSwitch, not
                // networkConnected.
                if(this.miCurrentNetworkType != iNetworkInfoType) {
                    if(AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", "NetworkManager - onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous");
                    }

                    // Only a connected broadcast updates the stored type. The first connection
                    // (-1) is stored without any callback; later connections to a new type fire
                    // networkSwitch before the type is updated.
                    if(oNetworkInfo.isConnected()) {
                        if(this.miCurrentNetworkType != -1) {
                            if(AppConfig.DEBUG) {
                                Log.i("PHONEBOOK", "NetworkManager - onReceive update CurrentNetworkType " + this.miCurrentNetworkType);
                            }

                            if(this.mNetworkEventListenerList != null) {
                                Iterator aRandomIterator = this.mNetworkEventListenerList.iterator();

                                while(aRandomIterator.hasNext()) {
                                    NetworkEventListener oEventListener = (NetworkEventListener)aRandomIterator.next();
                                    oEventListener.networkSwitch();
                                }
                            }
                        }
                        this.miCurrentNetworkType = iNetworkInfoType;
                    } else if(AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", "NetworkManager - onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous and NOT connected");
                    }
                } else if(oNetworkInfo.isConnected()) {
                    if(AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", "NetworkManager - onReceive oNetworkInfo Connected()");
                    }

                    if(this.mNetworkEventListenerList != null) {
                        Iterator aRandomIterator = this.mNetworkEventListenerList.iterator();

                        while(aRandomIterator.hasNext()) {
                            NetworkEventListener oEventListener = (NetworkEventListener)aRandomIterator.next();
                            oEventListener.networkConnected();
                        }
                    }
                } else {
                    if(AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", "NetworkManager - onReceive oNetworkInfo NOT Connected()");
                    }

                    if(this.mNetworkEventListenerList != null) {
                        Iterator aRandomIterator = this.mNetworkEventListenerList.iterator();

                        while(aRandomIterator.hasNext()) {
                            NetworkEventListener oEventListener = (NetworkEventListener)aRandomIterator.next();
                            oEventListener.networkDisConnected();
                        }
                    }
                }
            } else if(AppConfig.DEBUG) {
                Log.e("PHONEBOOK", "NetworkManager - onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");
            }
        }

    }

    /**
     * A null listener is ignored. The list allows duplicates, so a listener added twice receives
     * each event twice.
     */
    public void registerEventListener(NetworkManager.NetworkEventListener a_NetworkEventListener) {
        if(AppConfig.DEBUG) {
            Log.w("PHONEBOOK", "NetworkManager - registerEventListener");
        }

        if(this.mNetworkEventListenerList != null) {
            if(a_NetworkEventListener != null) {
                if(!this.mNetworkEventListenerList.add(a_NetworkEventListener) && AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", "NetworkManager - registerEventListener FAILED to add event listener");
                }
            } else if(AppConfig.DEBUG) {
                Log.e("PHONEBOOK", "NetworkManager - registerEventListener FAILED listener null");
            }
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "NetworkManager - setEventListener FAILED mBatteryEventListenerList null");
        }

    }

    /**
     * A non-null listener removes its first occurrence only; null clears every listener.
     */
    public void unregisterEventListener(NetworkManager.NetworkEventListener a_NetworkEventListener) {
        if(AppConfig.DEBUG) {
            Log.w("PHONEBOOK", "NetworkManager - unregisterEventListener");
        }

        if(this.mNetworkEventListenerList != null) {
            if(a_NetworkEventListener != null) {
                if(!this.mNetworkEventListenerList.remove(a_NetworkEventListener) && AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", "NetworkManager - unregisterEventListener FAILED to remove event listener");
                }
            } else {
                this.mNetworkEventListenerList.clear();
            }
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "NetworkManager - unregisterEventListener FAILED mBatteryEventListenerList null");
        }

    }

    /**
     * Callbacks fired by onReceive: networkDisConnected when the stored type drops,
     * networkConnected when it comes back, networkSwitch when a different type connects.
     */
    public interface NetworkEventListener {
        void networkDisConnected();

        void networkConnected();

        void networkSwitch();
    }
}
