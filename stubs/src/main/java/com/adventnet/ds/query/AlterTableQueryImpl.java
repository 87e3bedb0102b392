package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's AlterTableQueryImpl, written for this project from its callers.
 * Each property is kept under its name; {@link #isSet(String)} tells whether a setter was called, so
 * that a modify-column query changes only what it sets.
 */
public class AlterTableQueryImpl implements AlterTableQuery {

    private String tableName;
    private int operationType;
    private Map properties = new HashMap();
    private int[] modifiedValues = new int[6];

    public AlterTableQueryImpl(String tableName, int operationType) {
        this.tableName = tableName;
        this.operationType = operationType;
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this(tableName, operationType);
        properties.put("columnName", columnName);
    }

    private void set(String name, Object value, int slot) {
        properties.put(name, value);
        if (slot >= 0) {
            modifiedValues[slot] = 1;
        }
    }

    private Object get(String name, Object unset) {
        return properties.containsKey(name) ? properties.get(name) : unset;
    }

    public boolean isSet(String name) {
        return properties.containsKey(name);
    }

    public String getTableName() {
        return tableName;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setColumnName(String columnName) {
        set("columnName", columnName, 0);
    }

    public String getColumnName() {
        return (String) get("columnName", null);
    }

    public void setDataType(String dataType) {
        set("dataType", dataType, 1);
    }

    public String getDataType() {
        return (String) get("dataType", null);
    }

    public void setMaxLength(int maxLength) {
        set("maxLength", Integer.valueOf(maxLength), 2);
    }

    public int getMaxLength() {
        return ((Integer) get("maxLength", Integer.valueOf(0))).intValue();
    }

    public void setNullable(boolean nullable) {
        set("nullable", Boolean.valueOf(nullable), 4);
    }

    public boolean isNullable() {
        return ((Boolean) get("nullable", Boolean.TRUE)).booleanValue();
    }

    public void setUnique(boolean unique) {
        set("unique", Boolean.valueOf(unique), 5);
    }

    public boolean isUnique() {
        return ((Boolean) get("unique", Boolean.FALSE)).booleanValue();
    }

    public void setDefaultValue(Object defaultValue) {
        set("defaultValue", defaultValue, 3);
    }

    public Object getDefaultValue() {
        return get("defaultValue", null);
    }

    public void setDescription(String description) {
        set("description", description, -1);
    }

    public String getDescription() {
        return (String) get("description", null);
    }

    public void setDisplayName(String displayName) {
        set("displayName", displayName, -1);
    }

    public String getDisplayName() {
        return (String) get("displayName", null);
    }

    public void setAllowedValues(AllowedValues allowedValues) {
        set("allowedValues", allowedValues, -1);
    }

    public AllowedValues getAllowedValues() {
        return (AllowedValues) get("allowedValues", null);
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uvg) {
        set("uniqueValueGeneration", uvg, -1);
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return (UniqueValueGeneration) get("uniqueValueGeneration", null);
    }

    public int[] getModifiedValues() {
        return modifiedValues;
    }

    public void setIsExecutable(boolean executable) {
        set("executable", Boolean.valueOf(executable), -1);
    }

    public boolean isExecutable() {
        return ((Boolean) get("executable", Boolean.TRUE)).booleanValue();
    }

    public void setConstraintName(String constraintName) {
        set("constraintName", constraintName, -1);
    }

    public String getConstraintName() {
        return (String) get("constraintName", null);
    }

    public void setPKColumns(List columns) {
        set("pkColumns", columns, -1);
    }

    public List getPKColumns() {
        return (List) get("pkColumns", null);
    }

    public void setUniqueCols(List columns) {
        set("uniqueCols", columns, -1);
    }

    public List getUniqueCols() {
        return (List) get("uniqueCols", null);
    }

    public void setIndexColumns(List columns) {
        set("indexColumns", columns, -1);
    }

    public List getIndexColumns() {
        return (List) get("indexColumns", null);
    }

    public void setFKConstraint(int constraints) {
        set("fkConstraint", Integer.valueOf(constraints), -1);
    }

    public int getFKConstraint() {
        return ((Integer) get("fkConstraint", Integer.valueOf(0))).intValue();
    }

    public void setFKMasterTableName(String masterTableName) {
        set("fkMasterTableName", masterTableName, -1);
    }

    public String getFKMasterTableName() {
        return (String) get("fkMasterTableName", null);
    }

    public void setFKLocalColumns(List columns) {
        set("fkLocalColumns", columns, -1);
    }

    public List getFKLocalColumns() {
        return (List) get("fkLocalColumns", null);
    }

    public void setFKReferenceColumns(List columns) {
        set("fkReferenceColumns", columns, -1);
    }

    public List getFKReferenceColumns() {
        return (List) get("fkReferenceColumns", null);
    }

    public void setBidirectional(boolean bidirectional) {
        set("bidirectional", Boolean.valueOf(bidirectional), -1);
    }

    public boolean isBidirectional() {
        return ((Boolean) get("bidirectional", Boolean.FALSE)).booleanValue();
    }

    public void validate() throws QueryConstructionException {
        if (tableName == null) {
            throw new QueryConstructionException("No table is set for the alter table query");
        }
        if (operationType < 1 || operationType > 11) {
            throw new QueryConstructionException("Unknown alter table operation " + operationType + " on the table " + tableName);
        }
        if (operationType <= 3 && getColumnName() == null) {
            throw new QueryConstructionException("No column is set for the alter table query on the table " + tableName);
        }
        if (operationType == 1 && getDataType() == null) {
            throw new QueryConstructionException("No data type is set for the new column " + getColumnName() + " of the table " + tableName);
        }
        if (operationType >= 4 && operationType != 8 && operationType != 9 && getConstraintName() == null) {
            throw new QueryConstructionException("No constraint name is set for the alter table query on the table " + tableName);
        }
    }

    public String toString() {
        return "AlterTableQuery[" + tableName + ", operation " + operationType + ", " + properties + "]";
    }
}
