/*
 * Holds a join's two table names, paired column arrays and type; the getters return the stored
 * arrays themselves, uncopied.
 */
package com.adventnet.ds.query;

/**
 * Stand-in for the framework's Join, written for this project from its callers.
 * Join types: 1 left outer join, 2 inner join.
 */
public class Join {

    private String baseTableName;
    private String referencedTableName;
    private String[] baseTableColumns;
    private String[] referencedTableColumns;
    private int joinType;

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public int getJoinType() {
        return joinType;
    }
}
