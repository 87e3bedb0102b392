package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;

import java.net.URL;

/**
 * Stand-in for the framework's PersistenceUtil, written for this project from its callers.
 */
public class PersistenceUtil {

    public static DataDictionary getDataDictionary(URL url) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
