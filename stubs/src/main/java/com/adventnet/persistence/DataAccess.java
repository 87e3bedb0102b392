/*
 * Turns each call into SQL from the MySQL generator and runs it over JDBC on connection(), which
 * gives the thread's transaction connection after begin() and a fresh RelationalAPI connection
 * otherwise; release() closes only the fresh ones. Reads split each result row into one Row per
 * table name and convert values through cached ColumnDefinitions. A Row is kept only if its table
 * name is non-empty, one of its values is non-null and findRow does not already hold it. Writes
 * order tables by a depth-first walk over foreign keys and fill generated values before running
 * any row SQL.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mysql.MySqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's DataAccess, written for this project from its callers.
 * <ul>
 * <li>Rows are read with their table's Java types; a DataObject read has no pending operations.</li>
 * <li>add() inserts the rows a DataObject records as added; update() applies all its operations:
 * deletes (children first), then inserts (parents first), then updates. Unique values still to be
 * generated (UniqueValueHolders and empty generated columns) are taken from SeqGenState, never below
 * the column's largest value.</li>
 * <li>createTable, dropTable and alterTable change the table and the schema the meta tables hold
 * (TableDetails, ColumnDetails, AllowedValues, ConstraintDefinition, ConstraintColumns) and the
 * MetaDataUtil cache. dropTable's flag is "if exists".</li>
 * <li>Between begin() and commit() / rollback() of the transaction manager, the calls on that thread
 * share one connection.</li>
 * </ul>
 */
public class DataAccess {

    private static Logger logger = Logger.getLogger(DataAccess.class.getName());

    private static ThreadLocal transaction = new ThreadLocal();

    private static TransactionManager transactionManager = new TransactionManager();

    private static MySqlSQLGenerator sql() {
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
    }

    static Connection connection() throws SQLException {
        Connection connection = (Connection) transaction.get();
        return connection != null ? connection : RelationalAPI.getInstance().getConnection();
    }

    static void release(Connection connection) throws DataAccessException {
        try {
            if (connection != null && connection != transaction.get()) {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    static void execute(Connection connection, String sql) throws SQLException {
        logger.log(Level.FINE, sql);
        RelationalAPI.getInstance().execute(connection, sql);
    }

    /** The first column of the first row the query gives, null when none. */
    static Object value(Connection connection, String sql) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            ResultSet rs = statement.executeQuery(sql);
            return rs.next() ? rs.getObject(1) : null;
        }
        finally {
            statement.close();
        }
    }

    static Object value(String sql) throws DataAccessException {
        Connection connection = null;
        try {
            connection = connection();
            return value(connection, sql);
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " :: " + sql, e);
        }
        finally {
            release(connection);
        }
    }

    private static long nextId(Connection connection, String table, String column) throws SQLException {
        return ((Number) value(connection, "SELECT COALESCE(MAX(`" + column + "`), 0) + 1 FROM `" + table + "`")).longValue();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        DataObject dataObject = new WritableDataObject();
        for (Iterator it = tableNames.iterator(); it.hasNext();) {
            dataObject.append(get((String) it.next(), criteria));
        }
        ((WritableDataObject) dataObject).clearOperations();
        return dataObject;
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        String sql = sql().getSQLForSelect(query);
        Connection connection = null;
        try {
            connection = connection();
            Statement statement = connection.createStatement();
            try {
                ResultSet rs = statement.executeQuery(sql);
                ResultSetMetaData md = rs.getMetaData();
                ColumnDefinition[] columns = new ColumnDefinition[md.getColumnCount() + 1];
                for (int i = 1; i < columns.length; i++) {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(md.getTableName(i));
                    columns[i] = td == null ? null : td.getColumnDefinitionByName(md.getColumnName(i));
                }
                while (rs.next()) {
                    Map rows = new LinkedHashMap();
                    Set filled = new HashSet();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String tableName = md.getTableName(i);
                        Row row = (Row) rows.get(tableName);
                        if (row == null) {
                            row = new Row(tableName);
                            rows.put(tableName, row);
                        }
                        Object value = rs.getObject(i);
                        row.set(md.getColumnName(i), columns[i] == null ? value : columns[i].convert(value));
                        if (value != null && tableName.length() > 0) {
                            filled.add(tableName);
                        }
                    }
                    for (Iterator it = rows.values().iterator(); it.hasNext();) {
                        Row row = (Row) it.next();
                        if (filled.contains(row.getTableName()) && dataObject.findRow(row) == null) {
                            dataObject.addRow(row);
                        }
                    }
                }
            }
            finally {
                statement.close();
            }
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " :: " + sql, e);
        }
        finally {
            release(connection);
        }
        dataObject.clearOperations();
        return dataObject;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return apply(dataObject, true);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return apply(dataObject, false);
    }

    private static DataObject apply(DataObject dataObject, boolean insertsOnly) throws DataAccessException {
        List actions = new ArrayList(dataObject.getOperations());
        Set tables = new HashSet();
        for (Iterator it = actions.iterator(); it.hasNext();) {
            tables.add(((ActionInfo) it.next()).getValue().getTableName());
        }
        List order = sortTables(tables);
        Connection connection = null;
        String sql = null;
        try {
            connection = connection();
            fillGeneratedValues(connection, dataObject, actions);
            int[] operations = insertsOnly ? new int[] {1} : new int[] {3, 1, 2};
            for (int i = 0; i < operations.length; i++) {
                List tableOrder = new ArrayList(order);
                if (operations[i] == 3) {
                    Collections.reverse(tableOrder);
                }
                for (Iterator t = tableOrder.iterator(); t.hasNext();) {
                    String tableName = (String) t.next();
                    for (Iterator it = actions.iterator(); it.hasNext();) {
                        ActionInfo action = (ActionInfo) it.next();
                        if (action.getOperation() == operations[i] && action.getValue().getTableName().equals(tableName)) {
                            sql = rowSQL(operations[i], action.getValue());
                            execute(connection, sql);
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " :: " + sql, e);
        }
        finally {
            release(connection);
        }
        ((WritableDataObject) dataObject).clearOperations();
        return dataObject;
    }

    private static String rowSQL(int operation, Row row) {
        String table = "`" + row.getTableName() + "`";
        StringBuilder where = new StringBuilder();
        for (Iterator it = WritableDataObject.keyColumns(row).iterator(); it.hasNext();) {
            String column = (String) it.next();
            where.append(where.length() == 0 ? " WHERE `" : " AND `").append(column).append("` = ").append(sql().literal(row.get(column)));
        }
        if (operation == 3) {
            return "DELETE FROM " + table + where;
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Iterator it = row.values.keySet().iterator(); it.hasNext();) {
            String column = (String) it.next();
            if (operation == 1 || !WritableDataObject.keyColumns(row).contains(column)) {
                columns.append(columns.length() == 0 ? "`" : ", `").append(column).append(operation == 1 ? "`" : "` = " + sql().literal(row.get(column)));
                values.append(values.length() == 0 ? "" : ", ").append(sql().literal(row.get(column)));
            }
        }
        if (operation == 1) {
            return "INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")";
        }
        return columns.length() == 0 ? "SELECT 1" : "UPDATE " + table + " SET " + columns + where;
    }

    /** The tables, each after the tables its foreign keys refer to. */
    static List sortTables(Collection tableNames) {
        List sorted = new ArrayList();
        for (Iterator it = tableNames.iterator(); it.hasNext();) {
            visit((String) it.next(), tableNames, sorted, new HashSet());
        }
        return sorted;
    }

    private static void visit(String tableName, Collection tableNames, List sorted, Set visiting) {
        if (sorted.contains(tableName) || !visiting.add(tableName)) {
            return;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        for (Iterator it = td == null ? new ArrayList().iterator() : td.getForeignKeyList().iterator(); it.hasNext();) {
            String master = ((ForeignKeyDefinition) it.next()).getMasterTableName();
            if (tableNames.contains(master)) {
                visit(master, tableNames, sorted, visiting);
            }
        }
        sorted.add(tableName);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return executeUpdate(sql().getSQLForUpdate(query));
    }

    public static void delete(Row row) throws DataAccessException {
        executeUpdate(rowSQL(3, row));
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        Criteria c = criteria;
        while (c.getColumn() == null) {
            c = c.getLeftCriteria();
        }
        delete(c.getColumn().getTableAlias(), criteria);
    }

    public static void delete(String tableName, Criteria criteria) throws DataAccessException {
        executeUpdate(sql().getSQLForDelete(tableName, criteria));
    }

    private static int executeUpdate(String sql) throws DataAccessException {
        Connection connection = null;
        try {
            connection = connection();
            Statement statement = connection.createStatement();
            try {
                return statement.executeUpdate(sql);
            }
            finally {
                statement.close();
            }
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " :: " + sql, e);
        }
        finally {
            release(connection);
        }
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        Connection connection = null;
        try {
            connection = connection();
            fillGeneratedValues(connection, dataObject, dataObject.getOperations());
        }
        catch (SQLException e) {
            throw new DataAccessException(e);
        }
        finally {
            release(connection);
        }
    }

    private static void fillGeneratedValues(Connection connection, DataObject dataObject, List actions) throws SQLException, DataAccessException {
        List rows = new ArrayList();
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            rows.add(it.next());
        }
        for (Iterator it = actions.iterator(); it.hasNext();) {
            rows.add(((ActionInfo) it.next()).getValue());
        }
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Row row = (Row) it.next();
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
            for (Iterator c = td == null ? new ArrayList().iterator() : td.getColumnList().iterator(); c.hasNext();) {
                ColumnDefinition cd = (ColumnDefinition) c.next();
                if (cd.getUniqueValueGeneration() != null && row.values.get(cd.getColumnName()) == null) {
                    UniqueValueHolder holder = new UniqueValueHolder();
                    holder.setGeneratorName(cd.getUniqueValueGeneration().getGeneratorName());
                    holder.setTableName(row.getTableName());
                    row.set(cd.getColumnName(), holder);
                }
            }
            for (Iterator v = row.values.values().iterator(); v.hasNext();) {
                Object value = v.next();
                if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null) {
                    UniqueValueHolder holder = (UniqueValueHolder) value;
                    holder.setValue(Long.valueOf(generate(connection, holder.getGeneratorName(), holder.getTableName())));
                }
            }
        }
    }

    /** The next value of the generator: above its SeqGenState row and above the generated column's values. */
    private static long generate(Connection connection, String generatorName, String tableName) throws SQLException {
        String seqName = sql().literal(generatorName);
        Object current = value(connection, "SELECT `SEQVALUE` FROM `SeqGenState` WHERE `SEQNAME` = " + seqName + " FOR UPDATE");
        long next = current == null ? 1 : ((Number) current).longValue() + 1;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        for (Iterator it = td == null ? new ArrayList().iterator() : td.getColumnList().iterator(); it.hasNext();) {
            ColumnDefinition cd = (ColumnDefinition) it.next();
            if (cd.getUniqueValueGeneration() != null && generatorName.equals(cd.getUniqueValueGeneration().getGeneratorName())) {
                next = Math.max(next, nextId(connection, tableName, cd.getColumnName()));
            }
        }
        execute(connection, current == null ? "INSERT INTO `SeqGenState` (`SEQNAME`, `SEQVALUE`) VALUES (" + seqName + ", " + next + ")"
            : "UPDATE `SeqGenState` SET `SEQVALUE` = " + next + " WHERE `SEQNAME` = " + seqName);
        return next;
    }

    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        Connection connection = null;
        String sql = sql().getSQLForCreateTable(td);
        try {
            connection = connection();
            execute(connection, sql);
            register(connection, moduleName, td);
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " :: " + sql, e);
        }
        finally {
            release(connection);
        }
        MetaDataUtil.addTableDefinition(moduleName, td);
    }

    /** Records the table, its columns and constraints in the meta tables, under the module's application. */
    static void register(Connection connection, String moduleName, TableDefinition td) throws SQLException {
        String module = sql().literal(moduleName);
        Object applId = value(connection, "SELECT `APPL_ID` FROM `SB_Applications` WHERE `APPL_NAME` = " + module);
        if (applId == null) {
            applId = Long.valueOf(nextId(connection, "SB_Applications", "APPL_ID"));
            execute(connection, "INSERT INTO `SB_Applications` (`APPL_ID`, `APPL_NAME`) VALUES (" + applId + ", " + module + ")");
        }
        long tableId = nextId(connection, "TableDetails", "TABLE_ID");
        boolean ordered = value(connection, "SHOW COLUMNS FROM `TableDetails` LIKE 'TABLE_ORDER'") != null;
        execute(connection, "INSERT INTO `TableDetails` (`TABLE_ID`, `TABLE_NAME`, `APPL_ID`" + (ordered ? ", `TABLE_ORDER`" : "") + ") VALUES (" + tableId + ", "
            + sql().literal(td.getTableName()) + ", " + applId + (ordered ? ", " + nextOrder(connection) : "") + ")");
        for (Iterator it = td.getColumnList().iterator(); it.hasNext();) {
            insertColumn(connection, tableId, (ColumnDefinition) it.next());
        }
        insertConstraint(connection, td.getTableName(), td.getPrimaryKey().getName(), "PK", td.getPrimaryKey().getColumnList(), null, null, 0, false);
        for (Iterator it = td.getUniqueKeys().iterator(); it.hasNext();) {
            UniqueKeyDefinition uk = (UniqueKeyDefinition) it.next();
            insertConstraint(connection, td.getTableName(), uk.getName(), "UK", uk.getColumns(), null, null, 0, false);
        }
        for (Iterator it = td.getIndexes().iterator(); it.hasNext();) {
            IndexDefinition idx = (IndexDefinition) it.next();
            insertConstraint(connection, td.getTableName(), idx.getName(), "IDX", idx.getColumns(), null, null, 0, false);
        }
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            insertConstraint(connection, td.getTableName(), fk.getName(), "FK", fk.getFkColumns(), fk.getMasterTableName(), fk.getFkRefColumns(), fk.getConstraints(), fk.isBidirectional());
        }
    }

    private static long nextOrder(Connection connection) throws SQLException {
        return ((Number) value(connection, "SELECT COALESCE(MAX(`TABLE_ORDER`), 0) + 10 FROM `TableDetails`")).longValue();
    }

    private static final String[] COLUMN_DETAILS = {"COLUMN_NAME", "DATA_TYPE", "MAX_SIZE", "DEFAULT_VALUE", "ISNULLABLE", "ISUNIQUE", "DISPLAY_NAME", "GENERATOR_NAME"};

    private static void insertColumn(Connection connection, long tableId, ColumnDefinition cd) throws SQLException {
        long columnId = nextId(connection, "ColumnDetails", "COLUMN_ID");
        Object[] values = columnValues(cd);
        StringBuilder columns = new StringBuilder("`COLUMN_ID`, `TABLE_ID`");
        StringBuilder literals = new StringBuilder(columnId + ", " + tableId);
        for (int i = 0; i < values.length; i++) {
            columns.append(", `").append(COLUMN_DETAILS[i]).append("`");
            literals.append(", ").append(sql().literal(values[i]));
        }
        execute(connection, "INSERT INTO `ColumnDetails` (" + columns + ") VALUES (" + literals + ")");
        insertAllowedValues(connection, columnId, cd.getAllowedValues());
    }

    private static Object[] columnValues(ColumnDefinition cd) {
        return new Object[] {cd.getColumnName(), cd.getDataType(), Integer.valueOf(cd.getMaxLength()), cd.getDefaultValue() == null ? null : String.valueOf(cd.getDefaultValue()),
            Boolean.valueOf(cd.isNullable()), Boolean.valueOf(cd.isUnique()), cd.getDisplayName(),
            cd.getUniqueValueGeneration() == null ? null : cd.getUniqueValueGeneration().getGeneratorName()};
    }

    private static void insertAllowedValues(Connection connection, long columnId, AllowedValues av) throws SQLException {
        for (Iterator it = av == null ? new ArrayList().iterator() : av.getValueList().iterator(); it.hasNext();) {
            execute(connection, "INSERT INTO `AllowedValues` (`COLUMN_ID`, `VALUE`) VALUES (" + columnId + ", " + sql().literal(String.valueOf(it.next())) + ")");
        }
    }

    private static String columnId(String tableName, String columnName) {
        return "(SELECT `c`.`COLUMN_ID` FROM `ColumnDetails` `c` INNER JOIN `TableDetails` `t` ON `c`.`TABLE_ID` = `t`.`TABLE_ID` WHERE `t`.`TABLE_NAME` = "
            + sql().literal(tableName) + " AND `c`.`COLUMN_NAME` = " + sql().literal(columnName) + ")";
    }

    private static String tableId(String tableName) {
        return "(SELECT `TABLE_ID` FROM `TableDetails` WHERE `TABLE_NAME` = " + sql().literal(tableName) + ")";
    }

    private static void insertConstraint(Connection connection, String tableName, String name, String type, List columns, String master, List references,
        int constraints, boolean bidirectional) throws SQLException {
        long constraintId = nextId(connection, "ConstraintDefinition", "CONSTRAINT_ID");
        execute(connection, "INSERT INTO `ConstraintDefinition` (`CONSTRAINT_ID`, `CONSTRAINT_NAME`, `TABLE_ID`, `CONSTRAINT_TYPE`, `MASTER_TABLE_ID`, `FK_CONSTRAINTS`, `BIDIRECTIONAL`) VALUES ("
            + constraintId + ", " + sql().literal(MySqlSQLGenerator.name(name)) + ", " + tableId(tableName) + ", '" + type + "', "
            + (master == null ? "NULL, NULL, NULL" : tableId(master) + ", " + constraints + ", " + bidirectional) + ")");
        for (int i = 0; i < columns.size(); i++) {
            execute(connection, "INSERT INTO `ConstraintColumns` (`CONSTRAINT_ID`, `POSITION`, `COLUMN_ID`, `REF_COLUMN_ID`) VALUES (" + constraintId + ", " + i + ", "
                + columnId(tableName, (String) columns.get(i)) + ", " + (master == null ? "NULL" : columnId(master, (String) references.get(i))) + ")");
        }
    }

    private static void deleteConstraint(Connection connection, String tableName, String name) throws SQLException {
        execute(connection, "DELETE FROM `ConstraintDefinition` WHERE `TABLE_ID` = " + tableId(tableName) + " AND `CONSTRAINT_NAME` = " + sql().literal(MySqlSQLGenerator.name(name)));
    }

    public static void dropTable(String tableName) throws DataAccessException {
        dropTable(tableName, false);
    }

    public static void dropTable(String tableName, boolean ifExists) throws DataAccessException {
        Connection connection = null;
        try {
            connection = connection();
            execute(connection, "DROP TABLE " + (ifExists ? "IF EXISTS `" : "`") + tableName + "`");
            execute(connection, "DELETE FROM `TableDetails` WHERE `TABLE_NAME` = " + sql().literal(tableName));
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        finally {
            release(connection);
        }
        MetaDataUtil.removeTableDefinition(tableName);
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        alterTable(query, true);
    }

    public static void alterTable(AlterTableQuery query, boolean validate) throws DataAccessException {
        try {
            if (validate) {
                query.validate();
            }
        }
        catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        String tableName = query.getTableName();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new DataAccessException("No such table exists with the name :: " + tableName);
        }
        Connection connection = null;
        String sql = sql().getSQLForAlterTable(query);
        try {
            connection = connection();
            if (query.isExecutable()) {
                execute(connection, sql);
            }
            alterMetaData(connection, query, td);
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " :: " + sql, e);
        }
        finally {
            release(connection);
        }
    }

    private static void alterMetaData(Connection connection, AlterTableQuery query, TableDefinition td) throws SQLException {
        String tableName = query.getTableName();
        String name = MySqlSQLGenerator.name(query.getConstraintName());
        ColumnDefinition old = query.getColumnName() == null ? null : td.getColumnDefinitionByName(query.getColumnName());
        switch (query.getOperationType()) {
            case 1:
                ColumnDefinition added = MySqlSQLGenerator.getNewColumnDefinition(query, null);
                td.addColumnDefinition(added);
                insertColumn(connection, ((Number) value(connection, tableId(tableName))).longValue(), added);
                break;
            case 2:
                ColumnDefinition cd = MySqlSQLGenerator.getNewColumnDefinition(query, old);
                td.getColumnList().set(td.getColumnList().indexOf(old), cd);
                long columnId = ((Number) value(connection, columnId(tableName, cd.getColumnName()))).longValue();
                execute(connection, "DELETE FROM `AllowedValues` WHERE `COLUMN_ID` = " + columnId);
                Object[] values = columnValues(cd);
                StringBuilder set = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    set.append(i == 0 ? "`" : ", `").append(COLUMN_DETAILS[i]).append("` = ").append(sql().literal(values[i]));
                }
                execute(connection, "UPDATE `ColumnDetails` SET " + set + " WHERE `COLUMN_ID` = " + columnId);
                insertAllowedValues(connection, columnId, cd.getAllowedValues());
                break;
            case 3:
                td.getColumnList().remove(old);
                execute(connection, "DELETE FROM `ColumnDetails` WHERE `COLUMN_ID` = " + value(connection, columnId(tableName, query.getColumnName())));
                break;
            case 4:
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(name);
                uk.getColumns().addAll(query.getUniqueCols());
                td.getUniqueKeys().add(uk);
                insertConstraint(connection, tableName, name, "UK", uk.getColumns(), null, null, 0, false);
                break;
            case 6:
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(name);
                fk.setSlaveTableName(tableName);
                fk.setMasterTableName(query.getFKMasterTableName());
                fk.setConstraints(query.getFKConstraint());
                fk.setBidirectional(query.isBidirectional());
                for (int i = 0; i < query.getFKLocalColumns().size(); i++) {
                    String local = (String) query.getFKLocalColumns().get(i);
                    fk.getForeignKeyColumns().add(new ForeignKeyColumnDefinition(td.getColumnDefinitionByName(local),
                        new ColumnDefinition(fk.getMasterTableName(), (String) query.getFKReferenceColumns().get(i))));
                }
                td.getForeignKeyList().add(fk);
                insertConstraint(connection, tableName, name, "FK", fk.getFkColumns(), fk.getMasterTableName(), fk.getFkRefColumns(), fk.getConstraints(), fk.isBidirectional());
                break;
            case 8:
                td.setPrimaryKey(null);
                execute(connection, "DELETE FROM `ConstraintDefinition` WHERE `TABLE_ID` = " + tableId(tableName) + " AND `CONSTRAINT_TYPE` = 'PK'");
                break;
            case 9:
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(name);
                pk.getColumnList().addAll(query.getPKColumns());
                td.setPrimaryKey(pk);
                insertConstraint(connection, tableName, name, "PK", pk.getColumnList(), null, null, 0, false);
                break;
            case 10:
                IndexDefinition idx = new IndexDefinition();
                idx.setName(name);
                idx.getColumns().addAll(query.getIndexColumns());
                td.getIndexes().add(idx);
                insertConstraint(connection, tableName, name, "IDX", idx.getColumns(), null, null, 0, false);
                break;
            default:
                td.getUniqueKeys().remove(td.getUniqueKeyDefinitionByName(name));
                td.getForeignKeyList().remove(td.getForeignKeyDefinitionByName(name));
                td.getIndexes().remove(td.getIndexDefinitionByName(name));
                deleteConstraint(connection, tableName, name);
        }
    }

    public static TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /** The transaction of the calling thread: the DataAccess calls between begin and commit / rollback share one connection. */
    public static class TransactionManager {

        public void begin() throws SQLException {
            if (transaction.get() == null) {
                Connection connection = RelationalAPI.getInstance().getConnection();
                connection.setAutoCommit(false);
                transaction.set(connection);
            }
        }

        public void commit() throws SQLException {
            end(true);
        }

        public void rollback() throws SQLException {
            end(false);
        }

        void end(boolean commit) throws SQLException {
            Connection connection = (Connection) transaction.get();
            if (connection != null) {
                transaction.remove();
                try {
                    if (commit) {
                        connection.commit();
                    }
                    else {
                        connection.rollback();
                    }
                }
                finally {
                    connection.close();
                }
            }
        }
    }
}
