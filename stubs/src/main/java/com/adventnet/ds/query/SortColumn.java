package com.adventnet.ds.query;

/**
 * Stand-in for the framework's SortColumn, written for this project from its callers.
 */
public class SortColumn {

    private Column column;

    private boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
