package com.adventnet.ds.query;

/**
 * Stand-in for the framework's QueryConstructionException, written for this project from its callers.
 */
public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }
}
