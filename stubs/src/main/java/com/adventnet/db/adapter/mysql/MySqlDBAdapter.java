package com.adventnet.db.adapter.mysql;

/**
 * Stand-in for the framework's MySQL adapter, written for this project from its callers.
 */
public class MySqlDBAdapter {

    public MySqlSQLGenerator getSQLGenerator() { throw new UnsupportedOperationException("not yet"); }
}
