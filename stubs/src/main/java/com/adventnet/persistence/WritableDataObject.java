/*
 * Keeps rows in a map from table name to a list, with tables in the order first touched, alongside
 * a list of ActionInfo entries whose codes 1, 2 and 3 mean insert, update and delete, as
 * getActionsFor maps them. The rows helper creates an empty list for any table it is asked about,
 * so getTableNames and isEmpty skip tables whose lists are empty. Reads through allRows return
 * copies, so deleteRows can call deleteRow while it iterates. updateRow and deleteRow use
 * pendingAction to rewrite or drop an earlier entry for the same row object, so each row has at
 * most one pending action. Key matching uses the table's metadata primary key, and diff, clone and
 * getDataObject each build a new instance.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's WritableDataObject, written for this project from its callers.
 * Rows are kept per table in the order added; each add, update and delete is recorded as an ActionInfo
 * (deleting a row added in this DataObject takes its insert back). Rows are matched by primary key.
 */
public class WritableDataObject implements DataObject {

    private Map tables = new LinkedHashMap();

    private List operations = new ArrayList();

    private List rows(String tableName) {
        List list = (List) tables.get(tableName);
        if (list == null) {
            list = new ArrayList();
            tables.put(tableName, list);
        }
        return list;
    }

    private List allRows(String tableName) {
        if (tableName != null) {
            return new ArrayList(rows(tableName));
        }
        List all = new ArrayList();
        for (Iterator it = tables.values().iterator(); it.hasNext();) {
            all.addAll((List) it.next());
        }
        return all;
    }

    public boolean isEmpty() {
        return getTableNames().isEmpty();
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public boolean containsTable(String tableName) {
        return size(tableName) > 0;
    }

    public List getTableNames() {
        List names = new ArrayList();
        for (Iterator it = tables.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (containsTable(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** A copy: the caller may change this DataObject while going through them. */
    public List getOperations() {
        return new ArrayList(operations);
    }

    public Iterator getRows(String tableName) {
        return allRows(tableName).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        List matching = new ArrayList();
        for (Iterator it = allRows(tableName).iterator(); it.hasNext();) {
            Row row = (Row) it.next();
            if (criteria == null || criteria.matches(row)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public Row getRow(String tableName) {
        return getRow(tableName, (Criteria) null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator it = getRows(tableName, criteria);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Row getRow(String tableName, Row row) {
        for (Iterator it = rows(tableName).iterator(); it.hasNext();) {
            Row r = (Row) it.next();
            if (sameKey(r, row)) {
                return r;
            }
        }
        return null;
    }

    public Row findRow(Row row) {
        return getRow(row.getTableName(), row);
    }

    /** The primary key columns of the table, or all the row's columns when it has none loaded. */
    static List keyColumns(Row row) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        return td != null && td.getPrimaryKey() != null ? td.getPrimaryKey().getColumnList() : new ArrayList(row.values.keySet());
    }

    static boolean sameKey(Row a, Row b) {
        if (a == b) {
            return true;
        }
        if (!a.getTableName().equals(b.getTableName())) {
            return false;
        }
        for (Iterator it = keyColumns(a).iterator(); it.hasNext();) {
            String column = (String) it.next();
            if (a.get(column) == null || !Criteria.sameValue(a.get(column), b.get(column))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValues(Row a, Row b) {
        List columns = new ArrayList(a.values.keySet());
        columns.addAll(b.values.keySet());
        for (Iterator it = columns.iterator(); it.hasNext();) {
            String column = (String) it.next();
            if (a.get(column) != null || b.get(column) != null) {
                if (!Criteria.sameValue(a.get(column), b.get(column))) {
                    return false;
                }
            }
        }
        return true;
    }

    public Iterator get(String tableName, String columnName) {
        List values = new ArrayList();
        for (Iterator it = rows(tableName).iterator(); it.hasNext();) {
            values.add(((Row) it.next()).get(columnName));
        }
        return values.iterator();
    }

    public void set(String tableName, String columnName, Object value) {
        for (Iterator it = rows(tableName).iterator(); it.hasNext();) {
            ((Row) it.next()).set(columnName, value);
        }
    }

    public void addRow(Row row) {
        rows(row.getTableName()).add(row);
        operations.add(new ActionInfo(1, row));
    }

    private ActionInfo pendingAction(Row row) {
        for (Iterator it = operations.iterator(); it.hasNext();) {
            ActionInfo action = (ActionInfo) it.next();
            if (action.getValue() == row && action.getOperation() != 3) {
                return action;
            }
        }
        return null;
    }

    public void updateRow(Row row) {
        List list = rows(row.getTableName());
        Row old = findRow(row);
        if (old == null) {
            list.add(row);
        }
        else if (old != row) {
            list.set(list.indexOf(old), row);
            ActionInfo action = pendingAction(old);
            if (action != null) {
                operations.set(operations.indexOf(action), new ActionInfo(action.getOperation(), row));
            }
        }
        if (pendingAction(row) == null) {
            operations.add(new ActionInfo(2, row));
        }
    }

    public void deleteRow(Row row) {
        Row old = findRow(row);
        if (old == null) {
            old = row;
        }
        rows(old.getTableName()).remove(old);
        boolean added = false;
        for (ActionInfo action = pendingAction(old); action != null; action = pendingAction(old)) {
            added = added || action.getOperation() == 1;
            operations.remove(action);
        }
        if (!added) {
            operations.add(new ActionInfo(3, old));
        }
    }

    public void deleteRows(String tableName, Row row) {
        for (Iterator it = allRows(tableName).iterator(); it.hasNext();) {
            Row r = (Row) it.next();
            if (row == null || sameKey(r, row)) {
                deleteRow(r);
            }
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Iterator it = getRows(tableName, criteria); it.hasNext();) {
            deleteRow((Row) it.next());
        }
    }

    /** The row, and the rows of the listed tables joined to it through foreign keys, directly or not. */
    public DataObject getDataObject(List tableNames, Row row) {
        WritableDataObject result = new WritableDataObject();
        List included = new ArrayList();
        included.add(row);
        result.addRow(row);
        for (boolean added = true; added;) {
            added = false;
            for (Iterator t = tableNames.iterator(); t.hasNext();) {
                for (Iterator it = rows((String) t.next()).iterator(); it.hasNext();) {
                    Row r = (Row) it.next();
                    if (!included.contains(r) && isJoined(r, included)) {
                        included.add(r);
                        result.addRow(r);
                        added = true;
                    }
                }
            }
        }
        return result;
    }

    private static boolean isJoined(Row row, List rows) {
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Row other = (Row) it.next();
            if (refers(row, other) || refers(other, row)) {
                return true;
            }
        }
        return false;
    }

    private static boolean refers(Row slave, Row master) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave.getTableName());
        for (Iterator it = td == null ? new ArrayList().iterator() : td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            if (fk.getMasterTableName().equals(master.getTableName())) {
                boolean same = true;
                for (int i = 0; i < fk.getFkColumns().size(); i++) {
                    Object value = slave.get((String) fk.getFkColumns().get(i));
                    same = same && value != null && Criteria.sameValue(value, master.get((String) fk.getFkRefColumns().get(i)));
                }
                if (same) {
                    return true;
                }
            }
        }
        return false;
    }

    public void merge(DataObject dataObject) throws DataAccessException {
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            Row row = (Row) it.next();
            if (findRow(row) == null) {
                addRow(row);
            }
            else {
                updateRow(row);
            }
        }
    }

    public void append(DataObject dataObject) throws DataAccessException {
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            addRow((Row) it.next());
        }
    }

    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        Map copies = new IdentityHashMap();
        for (Iterator it = allRows(null).iterator(); it.hasNext();) {
            Row row = (Row) it.next();
            Row rowCopy = (Row) row.clone();
            copies.put(row, rowCopy);
            copy.rows(row.getTableName()).add(rowCopy);
        }
        for (Iterator it = operations.iterator(); it.hasNext();) {
            ActionInfo action = (ActionInfo) it.next();
            Row row = (Row) copies.get(action.getValue());
            copy.operations.add(new ActionInfo(action.getOperation(), row != null ? row : action.getValue()));
        }
        return copy;
    }

    /** What turns this DataObject into the given one: its rows inserted and updated, and the deletes. */
    public DataObject diff(DataObject dataObject) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        for (Iterator it = allRows(null).iterator(); it.hasNext();) {
            Row row = (Row) it.next();
            Row other = dataObject.findRow(row);
            if (other == null) {
                result.operations.add(new ActionInfo(3, row));
            }
            else if (!sameValues(row, other)) {
                result.rows(other.getTableName()).add(other);
                result.operations.add(new ActionInfo(2, other));
            }
        }
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            Row other = (Row) it.next();
            if (findRow(other) == null) {
                result.addRow(other);
            }
        }
        return result;
    }

    public void addToOperations(int operation, Row row, Object info) {
        operations.add(new ActionInfo(operation, row));
    }

    public void clearOperations() {
        operations.clear();
    }

    /** The actions of one kind ("insert", "update" or "delete"), per table. */
    public HashMap getActionsFor(String kind) {
        int operation = kind.equals("insert") ? 1 : kind.equals("update") ? 2 : 3;
        HashMap actions = new HashMap();
        for (Iterator it = operations.iterator(); it.hasNext();) {
            ActionInfo action = (ActionInfo) it.next();
            if (action.getOperation() == operation) {
                String tableName = action.getValue().getTableName();
                if (!actions.containsKey(tableName)) {
                    actions.put(tableName, new ArrayList());
                }
                ((List) actions.get(tableName)).add(action);
            }
        }
        return actions;
    }

    public String toString() {
        return "DataObject" + tables + " operations" + operations;
    }
}
