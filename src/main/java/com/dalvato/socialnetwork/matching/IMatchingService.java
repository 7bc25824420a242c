/*
 * Defines a cross-process Binder contract for a matching service. Clients can set or fetch a
 * friend list, start perfect or partial matching for an account, read back the resulting match
 * lists, stop work, import one friend, and query a status and a foreground limit. Stub is the
 * receiving side: onTransact reads arguments from the incoming Parcel in the same order Proxy
 * writes them, calls the implementation, and writes the reply. Proxy is the calling side: each
 * method writes the interface token and its arguments, transacts with a fixed code, rethrows any
 * remote exception, then reads the result. The transaction codes and the write/read order together
 * form the contract, so both sides must change in step.
 */
package com.dalvato.socialnetwork.matching;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalvato.socialnetwork.client.SocialNetworkFriend;

import java.util.List;

public interface IMatchingService extends IInterface {
	void setSocialNetworkFriends(List<SocialNetworkFriend> socialNetworkFriends) throws RemoteException;

	List<SocialNetworkFriend> getSocialNetworkFriends() throws RemoteException;

	void startPerfectMatches(List<SocialNetworkFriend> socialNetworkFriends, long androidAccountId) throws RemoteException;

	List<Match> getPerfectMatches() throws RemoteException;

	void startPartialMatches(List<SocialNetworkFriend> socialNetworkFriends, long androidAccountId) throws RemoteException;

	List<Match> getPartialMatches() throws RemoteException;

	void stopWork() throws RemoteException;

	long importFriend(final SocialNetworkFriend friend) throws RemoteException;

	int getStatus() throws RemoteException;

	int getForegroundMatchLimit() throws RemoteException;

	public static abstract class Stub extends Binder implements IMatchingService {

		/**
		 * Token written at the head of every request and checked on receipt; it is also the key
		 * that queryLocalInterface uses to find an implementation in the same process.
		 */
		private static final String DESCRIPTOR = "com.dalvato.socialnetwork.matching.IMatchingService";

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets asInterface hand back the
			// object itself, rather than a Proxy, to callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMatchingService interface,
		 * generating a proxy if needed.
		 */
		public static IMatchingService asInterface(IBinder obj) {
			// A null binder yields null, so callers must check the result before use.
			if ((obj==null)) {
				return null;
			}		
			// A non-null local interface means caller and service share a process, so calls go
			// straight to the object with no parceling.
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof IMatchingService))) {
				return ((IMatchingService)iin);
			}
			// Otherwise every call is marshalled through a new Proxy wrapping the remote binder.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Lets a caller ask which interface this binder serves; it is answered with the
			// descriptor and no token check.
			case IBinder.INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setSocialNetworkFriends: {
				// enforceInterface throws SecurityException if the token written by the Proxy
				// differs from DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				List<SocialNetworkFriend> _arg0;
				// Yields null if the sender wrote a null list, so the implementation may receive
				// null.
				_arg0 = data.createTypedArrayList(SocialNetworkFriend.CREATOR);
				this.setSocialNetworkFriends(_arg0);
				// The status header must come before any result, because Proxy calls readException
				// before reading anything else.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getSocialNetworkFriends:
				data.enforceInterface(DESCRIPTOR);
				List<SocialNetworkFriend> socialNetworkFriends = this.getSocialNetworkFriends();
				reply.writeNoException();
				// Written after the status header; the list may be null, and Proxy then reads it
				// back as null.
				reply.writeTypedList(socialNetworkFriends);
				return true;
			case TRANSACTION_startPerfectMatches: {
				data.enforceInterface(DESCRIPTOR);
				List<SocialNetworkFriend> _arg0;
				_arg0 = data.createTypedArrayList(SocialNetworkFriend.CREATOR);
				long _arg1;
				// Read after the list because Proxy writes the list first and the account id
				// second; swapping either side misreads both values.
				_arg1 = data.readLong();
				this.startPerfectMatches(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getPerfectMatches:
				data.enforceInterface(DESCRIPTOR);
				List<Match> matches = this.getPerfectMatches();
				reply.writeNoException();
				reply.writeTypedList(matches);
				return true;
			case TRANSACTION_startPartialMatches: {
				data.enforceInterface(DESCRIPTOR);
				List<SocialNetworkFriend> _arg0;
				_arg0 = data.createTypedArrayList(SocialNetworkFriend.CREATOR);
				long _arg1;
				_arg1 = data.readLong();
				this.startPartialMatches(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getPartialMatches:
				data.enforceInterface(DESCRIPTOR);
				List<Match> result = this.getPartialMatches();
				reply.writeNoException();
				reply.writeTypedList(result);
				return true;
			case TRANSACTION_stopWork:
				data.enforceInterface(DESCRIPTOR);
				this.stopWork();
				reply.writeNoException();
				return true;
			case TRANSACTION_importFriend: {
				data.enforceInterface(DESCRIPTOR);
				SocialNetworkFriend _arg0;
				// Presence flag: 0 means the caller passed a null friend, any other value means
				// the friend's fields follow.
				if ((0 != data.readInt())) {
					_arg0 = SocialNetworkFriend.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				long importFriend = this.importFriend(_arg0);
				reply.writeNoException();
				// The id goes after the status header, mirroring the readException-then-readLong
				// order in Proxy.
				reply.writeLong(importFriend);
				return true;
			}
			case TRANSACTION_getStatus: {
				data.enforceInterface(DESCRIPTOR);
				int status = this.getStatus();
				reply.writeNoException();
				reply.writeInt(status);
				return true;
			}
			case TRANSACTION_getForegroundMatchLimit: {
				data.enforceInterface(DESCRIPTOR);
				int foregroundMatchLimit = this.getForegroundMatchLimit();
				reply.writeNoException();
				reply.writeInt(foregroundMatchLimit);
				return true;
			}
			}
			// Codes not handled above go to Binder's default handling, which returns false for
			// unknown codes.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, shared by Stub and Proxy; a process built
		 * with different values would dispatch to the wrong method, so reordering or inserting
		 * entries shifts every later code.
		 */
		static final int TRANSACTION_setSocialNetworkFriends = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getSocialNetworkFriends = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_startPerfectMatches = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getPerfectMatches = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_startPartialMatches = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getPartialMatches = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_stopWork = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_importFriend = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getForegroundMatchLimit = (IBinder.FIRST_CALL_TRANSACTION + 9);
		
		private static class Proxy implements IMatchingService {
			/**
			 * Binder of the remote service; all calls are sent through it, and asBinder returns it
			 * rather than the Proxy.
			 */
			private IBinder mRemote;
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void setSocialNetworkFriends(List<SocialNetworkFriend> socialNetworkFriends) throws RemoteException {
				// Both Parcels come from the platform pool and are recycled in finally, even when
				// transact or readException throws.
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(socialNetworkFriends);
					// Flag 0 makes this a synchronous call that blocks until the service has
					// replied.
					mRemote.transact(Stub.TRANSACTION_setSocialNetworkFriends, _data, _reply, 0);
					// Rethrows, on the caller's thread, an exception the service side reported in
					// the reply header.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<SocialNetworkFriend> getSocialNetworkFriends() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				List<SocialNetworkFriend> _result;

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSocialNetworkFriends, _data, _reply, 0);
					_reply.readException();
					// The list arrives as a fresh ArrayList, or as null if the service returned
					// null.
					_result = _reply.createTypedArrayList(SocialNetworkFriend.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void startPerfectMatches(List<SocialNetworkFriend> socialNetworkFriends, long androidAccountId) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(socialNetworkFriends);
					// Written after the list, matching the order in which Stub reads the two
					// arguments.
					_data.writeLong(androidAccountId);
					mRemote.transact(Stub.TRANSACTION_startPerfectMatches, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<Match> getPerfectMatches() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				List<Match> _result;

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPerfectMatches, _data, _reply, 0);
					_reply.readException();
					// Each element is rebuilt through Match.CREATOR, so it depends on Match's
					// parcel layout staying in step.
					_result = _reply.createTypedArrayList(Match.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void startPartialMatches(List<SocialNetworkFriend> socialNetworkFriends, long androidAccountId) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(socialNetworkFriends);
					_data.writeLong(androidAccountId);
					mRemote.transact(Stub.TRANSACTION_startPartialMatches, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<Match> getPartialMatches() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				List<Match> _result;

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPartialMatches, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(Match.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void stopWork() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopWork, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public long importFriend(final SocialNetworkFriend friend) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				long _result;
				
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes the same 1/0 presence flag that Stub checks before reading a friend.
					if (null != friend) {
						_data.writeInt(1);
						friend.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_importFriend, _data, _reply, 0);
					_reply.readException();
					// Read only after readException, since the id follows the status header in the
					// reply.
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getStatus() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				int _result;

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public int getForegroundMatchLimit() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				int _result;

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getForegroundMatchLimit, _data, _reply, 0);
					_reply.readException();
					// Read with readInt, matching the writeInt Stub uses for this reply.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
