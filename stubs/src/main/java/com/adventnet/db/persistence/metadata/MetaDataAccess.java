package com.adventnet.db.persistence.metadata;

import java.net.URL;

/**
 * Stand-in for the framework's MetaDataAccess, written for this project from its callers.
 */
public class MetaDataAccess {

    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
