package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the framework's SelectQuery, written for this project from its callers.
 */
public interface SelectQuery {

    int EQUAL = Criteria.EQUAL;

    int NOT_EQUAL = Criteria.NOT_EQUAL;

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** The base table first, then each joined table. */
    List getTableList();

    List getSelectColumns();

    List getJoins();

    List getSortColumns();
}
