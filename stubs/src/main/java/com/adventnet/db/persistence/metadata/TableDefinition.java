package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the framework's TableDefinition, written for this project from its callers:
 * a table's columns (in their order), primary key, foreign keys, unique keys and indexes.
 */
public class TableDefinition {

    private String tableName;
    private String description;
    private String displayName;
    private List columnList = new ArrayList();
    private PrimaryKeyDefinition primaryKey;
    private List foreignKeyList = new ArrayList();
    private List uniqueKeys = new ArrayList();
    private List indexes = new ArrayList();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List getColumnList() {
        return columnList;
    }

    public List getColumnNames() {
        List names = new ArrayList();
        for (Iterator it = columnList.iterator(); it.hasNext();) {
            names.add(((ColumnDefinition) it.next()).getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (Iterator it = columnList.iterator(); it.hasNext();) {
            ColumnDefinition cd = (ColumnDefinition) it.next();
            if (cd.getColumnName().equals(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        columnList.add(cd);
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List getForeignKeyList() {
        return foreignKeyList;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (Iterator it = foreignKeyList.iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            if (fk.getName().equals(name)) {
                return fk;
            }
        }
        return null;
    }

    public List getUniqueKeys() {
        return uniqueKeys;
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        for (Iterator it = uniqueKeys.iterator(); it.hasNext();) {
            UniqueKeyDefinition uk = (UniqueKeyDefinition) it.next();
            if (uk.getName().equals(name)) {
                return uk;
            }
        }
        return null;
    }

    public List getIndexes() {
        return indexes;
    }

    public IndexDefinition getIndexDefinitionByName(String name) {
        for (Iterator it = indexes.iterator(); it.hasNext();) {
            IndexDefinition idx = (IndexDefinition) it.next();
            if (idx.getName().equals(name)) {
                return idx;
            }
        }
        return null;
    }

    public String toString() {
        return tableName + columnList;
    }
}
