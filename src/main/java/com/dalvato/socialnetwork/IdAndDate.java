package com.dalvato.socialnetwork;

/**
 * Immutable pair of a social network ID and a date.
 */
public final class IdAndDate {

    /**
     * The social network ID.
     */
    public final String id;

    /**
     * The date associated with the ID.
     */
    public final long date;

    /**
     * No checks are made: id may be null and date is stored as given.
     */
    public IdAndDate(String id, long date) {
        this.id = id;
        this.date = date;
    }
}
