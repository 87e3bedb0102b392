package com.adventnet.ds.query;

/**
 * Stand-in for the framework's Table (a query's table), written for this project from its callers.
 */
public class Table {

    private String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
