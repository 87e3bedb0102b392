package com.adventnet.db.adapter.mysql;

/**
 * Stand-in for the framework's MySQL adapter, written for this project from its callers:
 * it hands out the SQL generator.
 */
public class MySqlDBAdapter {

    private MySqlSQLGenerator sqlGenerator = new MySqlSQLGenerator();

    public MySqlSQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }
}
