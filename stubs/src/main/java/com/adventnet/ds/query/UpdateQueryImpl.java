/*
 * Setting a column again replaces its value but keeps its first position in the map.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's UpdateQueryImpl, written for this project from its callers.
 */
public class UpdateQueryImpl implements UpdateQuery {

    private String tableName;
    private Map updateColumns = new LinkedHashMap();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Map getUpdateColumns() {
        return updateColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
