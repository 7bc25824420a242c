package com.dalvato.socialnetwork.matching;

import java.util.ArrayList;

/**
 * This class holds the results of a Matching round
 * 
 */
public class MatchResults {
    /**
     * All the perfect matches
     */
    public ArrayList<Match> perfectMatches;

    /**
     * All the partial matches
     */
    public ArrayList<Match> partialMatches;

    /**
     * How many matches are there
     */
    public int size() {
        // Both lists must be set first; a MatchResults not built by match() throws here.
        return perfectMatches.size() + partialMatches.size();
    }
}
