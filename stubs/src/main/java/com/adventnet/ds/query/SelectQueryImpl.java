/*
 * The constructor and each addJoin append a table name, so getTableList follows join order; the
 * getters return the live lists.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's SelectQueryImpl, written for this project from its callers.
 */
public class SelectQueryImpl implements SelectQuery {

    private List tableList = new ArrayList();
    private List selectColumns = new ArrayList();
    private List joins = new ArrayList();
    private List sortColumns = new ArrayList();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        tableList.add(table.getTableName());
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
        tableList.add(join.getReferencedTableName());
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List getTableList() {
        return tableList;
    }

    public List getSelectColumns() {
        return selectColumns;
    }

    public List getJoins() {
        return joins;
    }

    public List getSortColumns() {
        return sortColumns;
    }
}
