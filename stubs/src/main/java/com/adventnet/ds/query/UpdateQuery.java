package com.adventnet.ds.query;

import java.util.Map;

/**
 * Stand-in for the framework's UpdateQuery, written for this project from its callers.
 */
public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    String getTableName();

    /** Column name to new value, in the order set. */
    Map getUpdateColumns();

    Criteria getCriteria();
}
