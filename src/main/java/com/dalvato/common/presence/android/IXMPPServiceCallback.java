/*
 * Binder plumbing for four one-way notifications sent from the service back to its clients. On the
 * sending side, Proxy writes the interface token and the arguments into a pooled Parcel and calls
 * transact with FLAG_ONEWAY. On the receiving side, Stub.onTransact checks the token, reads the
 * arguments in the same order and calls the matching abstract method that the client implements.
 * Both sides must agree on DESCRIPTOR, the transaction codes and the order of every argument.
 */
package com.dalvato.common.presence.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface used by IXMPPService to send asynchronous
 * notifications back to its clients. Note that this is a one-way interface so
 * the server does not block waiting for the client.
 */
public interface IXMPPServiceCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IXMPPServiceCallback {

        /**
         * Written as the first item of every call parcel and checked by enforceInterface; a parcel
         * carrying a different token is rejected with a SecurityException.
         */
        private static final java.lang.String DESCRIPTOR = "com.dalvato.common.presence.android.IXMPPServiceCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
            // asInterface gives same-process callers the stub itself instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IXMPPServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IXMPPServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls become direct
            // Java calls with no marshalling; otherwise they go through a Proxy.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IXMPPServiceCallback))) {
                return ((IXMPPServiceCallback)iin);
            }
            return new IXMPPServiceCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Standard query for the interface name, answered with DESCRIPTOR and without
                // checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_valueChanged: {
                    // The token is read first because Proxy writes it before any argument; reading
                    // arguments before this check would misalign the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.valueChanged(_arg0);
                    return true;
                }
                case TRANSACTION_messageReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0, _arg1, _arg3;
                    long _arg2;
                    // Read order from, body, when, room mirrors Proxy.messageReceived; the long is
                    // read with readLong to match its writeLong.
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    _arg2 = data.readLong();
                    _arg3 = data.readString();
                    this.messageReceived(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
                case TRANSACTION_rosterChanged:
                    data.enforceInterface(DESCRIPTOR);
                    this.rosterChanged();
                    return true;
                case TRANSACTION_stateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    java.lang.String _arg1;
                    java.lang.String[] _arg2;
                    _arg0 = data.readInt();
                    _arg1 = data.readString();
                    // createStringArray returns null when the sender wrote a null array, so
                    // stateChanged can receive null here.
                    _arg2 = data.createStringArray();
                    this.stateChanged(_arg0, _arg1, _arg2);
                    // The array is written back into reply after the call, but the Proxy below
                    // sends this call one-way with no reply parcel and reads nothing back.
                    reply.writeStringArray(_arg2);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling, which returns false for
            // codes it does not recognize.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION; a peer built with different
         * values would dispatch each call to the wrong method.
         */
        static final int TRANSACTION_valueChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_messageReceived = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_rosterChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_stateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        private static class Proxy implements IXMPPServiceCallback {
            /**
             * Remote binder that every call is sent through; asBinder returns it so the proxy can
             * be registered or compared by binder identity.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** This is called when the value in the service has changed. */
            public void valueChanged(int value) throws android.os.RemoteException {
                // Parcels come from a pool, and the recycle in finally returns this one even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value);
                    // FLAG_ONEWAY makes transact return without waiting for the callee, so an
                    // exception thrown inside the client's callback never reaches the service.
                    mRemote.transact(TRANSACTION_valueChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void messageReceived(String from, String body, long when, String room)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(from);
                    _data.writeString(body);
                    _data.writeLong(when);
                    _data.writeString(room);
                    // Also one-way, so a client that is slow to handle a message does not hold up
                    // the service's broadcast loop.
                    mRemote.transact(TRANSACTION_messageReceived, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void rosterChanged() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the interface token, since rosterChanged takes no arguments.
                    mRemote.transact(TRANSACTION_rosterChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void stateChanged(int type, java.lang.String arg1, java.lang.String[] arg2)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(arg1);
                    // A null arg2 is written as a null marker and comes back as null from
                    // createStringArray on the receiving side.
                    _data.writeStringArray(arg2);
                    mRemote.transact(TRANSACTION_stateChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Notification carrying a single integer value.
     */
    public void valueChanged(int value) throws android.os.RemoteException;

    /**
     * Delivers a chat message: sender, text, time as a long, and the room it belongs to.
     */
    public void messageReceived(String from, String body, long when, String room)
            throws android.os.RemoteException;

    public void rosterChanged() throws android.os.RemoteException;

    /**
     * Reports a state change as a type code, one string and a string array, each of which may be
     * null.
     */
    public void stateChanged(int type, String arg1, String[] arg2) throws RemoteException;
}
