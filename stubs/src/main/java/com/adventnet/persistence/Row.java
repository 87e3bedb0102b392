package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's Row, written for this project from its callers: the values of one row
 * of a table by column name. Index forms are 1-based in the table's column order. A column may hold a
 * UniqueValueHolder; once the holder has its number, get() returns the number.
 */
public class Row implements Cloneable {

    private String tableName;

    Map values = new LinkedHashMap();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** The table's column names, or the columns set in this row when the table is not loaded. */
    public List getColumns() {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        return td != null ? td.getColumnNames() : new ArrayList(values.keySet());
    }

    public Object get(String columnName) {
        return value(values.get(columnName));
    }

    public Object get(int index) {
        return get((String) getColumns().get(index - 1));
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public void set(int index, Object value) {
        set((String) getColumns().get(index - 1), value);
    }

    /** The value as stored: a generated holder gives its number. */
    public static Object value(Object v) {
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
            return ((UniqueValueHolder) v).getValue();
        }
        return v;
    }

    public Object clone() {
        Row row = new Row(tableName);
        row.values.putAll(values);
        return row;
    }

    public String toString() {
        return tableName + values;
    }
}
