package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;

/**
 * Stand-in for the framework's Column (a column of a query), written for this project from its callers.
 * A null table with "*" stands for every column of the query's tables; count() and distinct()
 * give the COUNT / DISTINCT of the column.
 */
public class Column {

    private String tableAlias;
    private String columnName;
    private boolean count;
    private boolean distinct;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    /** The index-th column (1-based) of the table, in its column order. */
    public Column(String tableAlias, int index) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
        if (td == null) {
            throw new DataAccessException("Unknown table " + tableAlias);
        }
        this.tableAlias = tableAlias;
        this.columnName = (String) td.getColumnNames().get(index - 1);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isCount() {
        return count;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public Column count() {
        Column c = new Column(tableAlias, columnName);
        c.distinct = distinct;
        c.count = true;
        return c;
    }

    public Column distinct() {
        Column c = new Column(tableAlias, columnName);
        c.count = count;
        c.distinct = true;
        return c;
    }

    public String toString() {
        return (tableAlias == null ? "" : tableAlias + ".") + columnName;
    }
}
