package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the framework's MetaDataException, written for this project from its callers.
 */
public class MetaDataException extends Exception {

    public MetaDataException(String message) {
        super(message);
    }
}
