/*
 * Serves the user's and contacts' presence data (display name, photo, website, note) as a
 * social-network client, reading in-memory PersonInfos that other code pushes in through the
 * setters, and publishes the user's note through RcsReceiver. init must run first, because it
 * creates the per-friend map and registers the receiver that postStatus depends on. postStatus
 * blocks its caller until that receiver reports the publish result or 20 seconds pass. The two
 * share the sent flag and error code under SYNC_STATUS. Lookups return empty or null results
 * instead of failing when no infos have been set.
 */
package com.dalvato.service.rcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.provider.UserTools;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RcsSocialNetWorkClient extends AbstractSocialNetworkClient {

	private static final String TAG = RcsSocialNetWorkClient.class.getSimpleName() + " - ";

	
	/** Synchronization object for status publication */
	private static final Object SYNC_STATUS = new Object();

	/**
	 * Only changed through setConnected; isConnected reports this flag without checking any
	 * connection itself.
	 */
	private boolean mConnected ;
	
	private Context mContext;

	/** My PresInfos */
	private PersonInfos mMyInfos;

	/** Map of PresInfos */
	private Map<String, PersonInfos> mPersonInfosMap;
	
	/**
	 * Copied from the EXTRA_ERROR of the last publish-sent broadcast; postStatus treats "200" as
	 * success and clears it after a successful post.
	 */
	private String mPublishStatusErrorCode;

	/** True once the publish-sent broadcast has been received */
	private volatile boolean mPublishSent;

	/** Listend for status published  */
	BroadcastReceiver mPublishSentReceiver = new BroadcastReceiver() {
		// The code is written before the volatile flag is set, so a thread that sees mPublishSent
		// true also sees the matching code; notifyAll wakes the wait loop in postStatus.
		public void onReceive(Context c, Intent i) {
			mPublishStatusErrorCode = i.getStringExtra("EXTRA_ERROR");
			synchronized (SYNC_STATUS) {
				mPublishSent = true;
				SYNC_STATUS.notifyAll();
			}
		}
	};



	@Override
	public void init(Context a_Context,SocialNetworkClientContext socialNetworkClientContext,
			Credentials payload, int defaultStatutsLimit) {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "init");
		super.init(a_Context, socialNetworkClientContext, payload, defaultStatutsLimit);

		mContext = a_Context;
		// A Hashtable rejects null keys and values, so setPersonInfos with a null friend id or
		// null infos throws NullPointerException.
		mPersonInfosMap = new Hashtable<String, PersonInfos>();

        IntentFilter intentFilter = new IntentFilter(RcsReceiver.ACTION_PUBLISH_SENT);
        // Without this registration, the publish-sent broadcast is never seen and every postStatus
        // call ends in its timeout exception.
        a_Context.registerReceiver(mPublishSentReceiver, intentFilter);
	}



	public void initConnector(SocialNetworkType a_SocialNetworkType, Map a_Map)
			throws IOException {
	}


	@Override
	public boolean verifyCredentials() {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "verifyCredentials");
		// Always succeeds; no credentials are checked.
		return true;
	}
	
	@Override
	public boolean isConnected() {
		return mConnected;
	}
	
	public void setConnected(boolean a_Connected) {
		mConnected = a_Connected;
	}



	@Override
	public SocialNetworkFriend retrieveUser(Date lastUpdate)
			throws SocialNetworkException {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "retrieveUser");
		SocialNetworkFriend oFriend ;
		// Without user infos this returns a friend with every field null rather than null itself.
		if (mMyInfos==null) {
			oFriend = new SocialNetworkFriend(null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null);
		}
		else {		
		// The arguments are positional: URI first, display name second, photo sixth and website
		// tenth; all other fields are null.
		oFriend = new SocialNetworkFriend(mMyInfos.Uri, 
				mMyInfos.DisplayName, 
				null, 
				null, 
				null, 
				mMyInfos.Photo, 
				null, 
				null, 
				null, 
				mMyInfos.Website, 
				null, 
				null, 
				null, 
				null);
		}
		return oFriend;
	}



	@Override
	public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException  {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "retrieveFriends");
		// Always empty; contacts can only be reached one at a time by id through retrieveFriend.
		Set<SocialNetworkFriend> oSet = Collections.EMPTY_SET;
		return oSet;
	}



	@Override
	public SocialNetworkFriend retrieveFriend(String a_FriendId, Date lastUpdate) throws SocialNetworkException  {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "retrieveFriend");
		SocialNetworkFriend oFriend = null;
		// Null when the id was never set through setPersonInfos or has since been removed.
		PersonInfos currentFriendInfos = mPersonInfosMap.get(a_FriendId);
		if (currentFriendInfos==null) {
			if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "retrieveFriend, no friend info");
		}
		else {
			oFriend = new SocialNetworkFriend(a_FriendId, 
					currentFriendInfos.DisplayName, 
					null, 
					null, 
					null, 
					currentFriendInfos.Photo, 
					null, 
					null, 
					null, 
					currentFriendInfos.Website, 
					null, 
					null, 
					null, 
					null);
		}
		return oFriend;
	}



	@Override
	public String getPublicProfileUrl(String a_FriendId) {
		return "http://www.example.com/"+a_FriendId;
	}



	@Override
	public List<Status> retrieveUsersNewStatuses(String afterStatusId,
			long afterDate) throws SocialNetworkException {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "retrieveUsersLatestStatuses");

		List<Status> listStatus ;
		// The result holds at most one status, and afterStatusId and afterDate are not consulted,
		// so the same note is returned on every call.
		if (mMyInfos==null) {
			listStatus =  Collections.EMPTY_LIST;
		}
		else {		
		if (mMyInfos.Note==null) {
			listStatus = Collections.EMPTY_LIST;
		}
		else {
		listStatus = new ArrayList<Status>(1);
		// The status id is the note date as text, e.g. Date 12345 gives id "12345" and date 12345.
		listStatus.add(new Status(String.valueOf(mMyInfos.Date), 
				mMyInfos.Uri, 
				mMyInfos.Note,
				null, 
				Long.valueOf(mMyInfos.Date), 
				0,
				null));
		}
		}
		return listStatus;
	}



	@Override
	public List<Status> retrieveNewStatuses(String a_FriendId,
			String afterStatusId, long afterDate)  throws SocialNetworkException {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "retrieveLatestStatuses");
		List<Status> listStatus ;
		PersonInfos currentFriendInfos = mPersonInfosMap.get(a_FriendId);
		if (currentFriendInfos==null) {
			listStatus = Collections.EMPTY_LIST;
			if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "retrieveLatestStatuses, no friend info");
		}
		else {

		// Unlike the user path, there is no null check on Note here, so the status text can be
		// null.
		listStatus = new ArrayList<Status>(1);
		listStatus.add(new Status(String.valueOf(currentFriendInfos.Date), 
				currentFriendInfos.Uri,
				currentFriendInfos.Note,
				null, 
				Long.valueOf(currentFriendInfos.Date), 
				0,
				null));
		
		}
		return listStatus;
		
	}



	@Override
	public int getStatusMaxLength() {
		return 255;
	}



	@Override
	public Status postStatus(String a_Status ) throws SocialNetworkException  {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "postStatus");
		Status oStatus = null;
		
		// Cleared before sending so a flag left over from an earlier post cannot end this wait
		// immediately.
		mPublishSent = false;
		RcsReceiver.sendNote(mContext, a_Status);
		
		// wait for 20 seconds
		final int WAIT_TIMEOUT = 20000;
		long timeBegin = System.currentTimeMillis();
		synchronized (SYNC_STATUS) {
			try {
				// remaining is recomputed from the start time after each wakeup, so spurious
				// wakeups cannot stretch the total wait past 20000 ms; e.g. woken after 5000 ms,
				// the next wait is 15000 ms.
				long remaining = WAIT_TIMEOUT;
				while (!mPublishSent && remaining > 0) {
					SYNC_STATUS.wait(remaining);
					remaining = WAIT_TIMEOUT - (System.currentTimeMillis() - timeBegin);
				}
			} catch (InterruptedException e) {
			}
		}
		long timeNow = System.currentTimeMillis();
		long timeOut = timeNow - timeBegin;
		// On timeout no etag is saved and no status is built.
		if (!mPublishSent) {
			throw new SocialNetworkException("Timeout after 20 seconds");
		}
		// Any code other than "200" throws, including null when the broadcast carried no
		// EXTRA_ERROR.
		if (!"200".equals(mPublishStatusErrorCode)) {
			throw new SocialNetworkException("Received error code "+mPublishStatusErrorCode);
		}
		// Reset code in case of new status post
		mPublishStatusErrorCode = null;

		// Save etag
		UserTools.saveNoteEtag(mContext, RcsManager.createEtag(a_Status));

		// Create status
		oStatus = new Status(String.valueOf(timeBegin), 
				mMyInfos == null ? null : mMyInfos.Uri, 
				a_Status,
				null, 
				timeBegin, 
				0,
				null);
		
		// The returned status uses the send start time as both id and date, and a null URI when no
		// user infos are set.
		return oStatus;
	}

	@Override
	public String getWebsiteUrl() {
		return "http://www.example.com";
	}


	/**
	 * Set the MyMinfos.
	 * @param a_PersonInfos My infos to set
	 */
	public void setMyInfos(PersonInfos a_PersonInfos) {
		// The setUser* methods below edit this object in place and do nothing while it is null.
		mMyInfos = a_PersonInfos;
	}

	public void setPersonInfos(String a_FriendId, PersonInfos a_PersonInfos) {
		if (AppConfig.DEBUG && a_PersonInfos!=null)  Log.d("PHONEBOOK", TAG + "setPersonInfos, friendId = "+a_FriendId+", person = "+a_PersonInfos.toString());
		// A null value reaches put, which throws on a Hashtable; the debug log above is skipped in
		// that case.
		mPersonInfosMap.put(a_FriendId, a_PersonInfos);
	}


	public void removePersonInfos(String a_FriendId) {
		mPersonInfosMap.remove(a_FriendId);
	}

	public void setUserDisplayName(String displayname) {
		if (mMyInfos!=null) mMyInfos.DisplayName = displayname;
	}

	public void setUserWebsite(String website) {
		if (mMyInfos!=null) mMyInfos.Website = website;
	}

	public void setUserPhoto(byte[] photo) {
		if (mMyInfos!=null) mMyInfos.Photo = photo;
		
	}

	public void setUserNote(String note) {
		if (mMyInfos!=null) mMyInfos.Note = note;
	}

	public void setUserNoteDate(long date) {
		if (mMyInfos!=null) mMyInfos.Date = date;
	}

}
