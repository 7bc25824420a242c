/*
 * Implements the AbstractSocialNetworkClient contract without contacting any service. Each method
 * returns a fixed value, an empty collection or nothing, and those that log do so only when
 * AppConfig.DEBUG is true. No state is kept, so init's arguments have no effect and calls may come
 * in any order. Single-friend lookups echo the requested id, and both URLs use the example.com
 * domain.
 */
package com.dalvato.socialnetwork.client.dummy;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class DummySocialNetworkClient extends AbstractSocialNetworkClient {

    /**
     * Prefix for each debug message, giving e.g. "DummySocialNetworkClient - init" under the
     * shared "PHONEBOOK" tag.
     */
    private static final String TAG = DummySocialNetworkClient.class
            .getSimpleName()
            + " - ";

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final Context androidContext, final SocialNetworkClientContext clientContext,
            final Credentials credentials, final int newStatusLimit) {
        // Nothing is stored, so later calls behave the same whatever init received.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "init");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verifyCredentials() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "verifyCredentials");
        }
        // Reports any credentials as valid without checking them.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SocialNetworkFriend retrieveUser(final Date lastUpdate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUser");
        }
        // Uses id "0" regardless of lastUpdate; every argument after the second is null.
        return new SocialNetworkFriend("0", "dummy", null, null, null, null, null, null, null, null, null, null, null,
                null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriends");
        }
        // Collections.emptySet is immutable, so callers cannot add to it.
        return Collections.emptySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SocialNetworkFriend retrieveFriend(final String friendId, final Date lastUpdate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriend");
        }
        // Echoes friendId back, so retrieveFriend("42", d) yields id "42"; lastUpdate is ignored.
        return new SocialNetworkFriend(friendId, "dummy", null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Override
    public String getPublicProfileUrl(String friendId) {
        return "http://www.example.com/" + friendId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Status> retrieveUsersNewStatuses(final String sinceId, final long sinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUsersLatestStatuses");
        }
        // Immutable empty list, whatever sinceId and sinceDate are.
        return Collections.<Status> emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Status> retrieveNewStatuses(final String friendId, final String sinceId,
            final long sinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveLatestStatuses");
        }
        return Collections.<Status> emptyList();
    }

    @Override
    public int getStatusMaxLength() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Status postStatus(final String statusText) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postStatus");
        }
        // statusText is ignored and nothing is sent; the Status holds fixed values.
        return new Status("unknown", "unknown", "unknown", null, 0L, 0, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWebsiteUrl() {
        return "http://www.example.com";
    }
}
