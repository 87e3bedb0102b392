package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;

/**
 * Stand-in for the framework's SchemaBrowserUtil, written for this project from its callers.
 */
public class SchemaBrowserUtil {

    public static void init() throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static void setReady(boolean ready) { throw new UnsupportedOperationException("not yet"); }

    public static DataObject getSBDO() throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static DataDictionary getDataDictionary(String moduleName) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
