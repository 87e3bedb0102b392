package com.adventnet.db.adapter.mysql;

import com.adventnet.ds.query.AlterTableQuery;

/**
 * Stand-in for the framework's MySQL SQL generator, written for this project from its callers.
 */
public class MySqlSQLGenerator {

    public String getSQLForAlterTable(AlterTableQuery query) { throw new UnsupportedOperationException("not yet"); }
}
