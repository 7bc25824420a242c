package com.dalvato.presence.session;

/**
 * A (marker) interface, part of the Session get model.
 *
 */
public interface ISessionKey {
    /**
     * This method is needed because you don't instantiate ISessionKey
     * directly, you implement different keys for different Session
     * types, so you need to make hashCode meaningful specifically for your Key type.
     */
    int hashCode();
}
