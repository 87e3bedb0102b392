package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;
import java.util.List;

/**
 * Stand-in for the framework's DataAccess, written for this project from its callers.
 */
public class DataAccess {

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static DataObject get(SelectQuery query) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static DataObject add(DataObject dataObject) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static DataObject update(DataObject dataObject) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static int update(UpdateQuery query) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void delete(Row row) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void delete(Criteria criteria) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void delete(String tableName, Criteria criteria) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void dropTable(String tableName) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void dropTable(String tableName, boolean ifExists) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void alterTable(AlterTableQuery query) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void alterTable(AlterTableQuery query, boolean validate) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static TransactionManager getTransactionManager() { throw new UnsupportedOperationException("not yet"); }

    public static class TransactionManager {
        public void begin() throws SQLException { throw new UnsupportedOperationException("not yet"); }
        public void commit() throws SQLException { throw new UnsupportedOperationException("not yet"); }
        public void rollback() throws SQLException { throw new UnsupportedOperationException("not yet"); }
    }
}
