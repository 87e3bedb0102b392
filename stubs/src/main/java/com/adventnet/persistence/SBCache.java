package com.adventnet.persistence;

/**
 * Stand-in for the framework's SBCache, written for this project from its callers.
 */
public class SBCache {

    public static Object getTableID(String tableName) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static String getTableName(Long tableId) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static Object getConstraintID(String constraintName) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }
}
