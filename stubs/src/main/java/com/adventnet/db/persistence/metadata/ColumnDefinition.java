package com.adventnet.db.persistence.metadata;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Stand-in for the framework's ColumnDefinition, written for this project from its callers.
 * Data types are the framework's names (CHAR, BIGINT, INTEGER, BOOLEAN, DATETIME, ...);
 * {@link #convert(Object)} turns a value read from a file or the database into the type's Java class.
 */
public class ColumnDefinition {

    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength;
    private boolean nullable = true;
    private boolean unique;
    private Object defaultValue;
    private String description;
    private String displayName;
    private AllowedValues allowedValues;
    private UniqueValueGeneration uniqueValueGeneration;

    public ColumnDefinition(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public AllowedValues getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(AllowedValues allowedValues) {
        this.allowedValues = allowedValues;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    /**
     * The value in this column's Java type: Long (BIGINT), Integer (INTEGER), Boolean (BOOLEAN),
     * Timestamp (DATETIME), Date (DATE), Double (DOUBLE), Float (FLOAT), BigDecimal (DECIMAL),
     * String for the character types. Anything else is returned as it is.
     */
    public Object convert(Object value) {
        if (value == null || dataType == null) {
            return value;
        }
        String s = value.toString();
        switch (dataType) {
            case "BIGINT":
                return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(s.trim());
            case "INTEGER":
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(s.trim());
            case "BOOLEAN":
                return value instanceof Boolean ? value : Boolean.valueOf(s.equals("1") || s.equalsIgnoreCase("true"));
            case "DATETIME":
                return value instanceof Timestamp ? value : Timestamp.valueOf(s);
            case "DATE":
                return value instanceof Date ? value : Date.valueOf(s);
            case "DOUBLE":
                return Double.valueOf(s);
            case "FLOAT":
                return Float.valueOf(s);
            case "DECIMAL":
                return new BigDecimal(s);
            case "CHAR":
            case "SCHAR":
            case "NCHAR":
                return s;
            default:
                return value;
        }
    }

    public String toString() {
        return columnName + "(" + dataType + ")";
    }
}
