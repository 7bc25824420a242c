package com.dalvato.socialnetwork;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface for a Social Network Service Api exposed to applications.
 *
 * @see SocialNetworkException
 * 
 */
public interface ISocialNetworkService extends IInterface {

    /**
     * Retrieves the public profile URL for the matching social network ID
     * that is a friend of the Reference Friend of this account on that
     * social network.
     * 
     * @param accountId              the account identifier.
     * @param socialNetworkFriendId the ID of the friend on that social network.
     * @throws RemoteException
     *              if an error occurred in the associated connector or if
     *             there was an error trying to communicate with it.
     * 
     * @return the public profile URL for the matching social network ID 
     *              that is a friend of the Reference Friend of this account
     *              on that social network.
     */
    String getPublicProfileUrlForFriendId(long accountId, String socialNetworkFriendId)
            throws RemoteException;

    /**
     * {@link ISocialNetworkService} binder stub.
     * 
     */
    abstract class Stub extends Binder implements ISocialNetworkService {

        /**
         * Must be identical in the stub and the proxy. enforceInterface rejects calls whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.dalvato.socialnetwork.ISocialNetworkService";

        /**
         * The proxy sends Stub.FIRST_CALL_TRANSACTION, which is this same code.
         */
        static final int TRANSACTION_getPublicProfileUrlForFriendId = FIRST_CALL_TRANSACTION;

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISocialNetworkService interface,
         * generating a proxy if needed.
         */
        public static ISocialNetworkService asInterface(IBinder obj) {
            // Returns the local object directly for an in-process binder, so calls skip parceling.
            // Otherwise it wraps the binder in a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISocialNetworkService) {
                return (ISocialNetworkService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the descriptor query that binders use to identify their interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getPublicProfileUrlForFriendId: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the long first and then the string. This order must match what Proxy
                    // writes.
                    long accountId = data.readLong();
                    String socialNetworkFriendId = data.readString();
                    String _result = getPublicProfileUrlForFriendId(accountId, socialNetworkFriendId);
                    // Writes the no-exception marker before the result, as _reply.readException
                    // expects on the proxy side.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which handles the remaining system transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /** Proxy forwarding calls to a remote binder. */
        private static class Proxy implements ISocialNetworkService {

            private IBinder mRemote;

            /** Creates a {@link Proxy} bound to the remote IBinder. */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public String getPublicProfileUrlForFriendId(long accountId,
                    String socialNetworkFriendId)
                            throws RemoteException {
                // Both parcels are recycled in finally, so they are returned to the pool even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeString(socialNetworkFriendId);
                    mRemote.transact(Stub.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote instead of the no-exception
                    // marker.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
