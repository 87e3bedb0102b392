package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

/**
 * Stand-in for the framework's SBCache, written for this project from its callers: table and
 * constraint ids as the meta tables hold them now (null when unknown).
 */
public class SBCache {

    private static String literal(Object value) {
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().literal(value);
    }

    private static Long id(String sql) throws DataAccessException {
        Object id = DataAccess.value(sql);
        return id == null ? null : Long.valueOf(((Number) id).longValue());
    }

    public static Object getTableID(String tableName) throws DataAccessException {
        return id("SELECT `TABLE_ID` FROM `TableDetails` WHERE `TABLE_NAME` = " + literal(tableName));
    }

    public static String getTableName(Long tableId) throws DataAccessException {
        return (String) DataAccess.value("SELECT `TABLE_NAME` FROM `TableDetails` WHERE `TABLE_ID` = " + tableId);
    }

    public static Object getConstraintID(String constraintName) throws DataAccessException {
        return id("SELECT `CONSTRAINT_ID` FROM `ConstraintDefinition` WHERE `CONSTRAINT_NAME` = " + literal(constraintName));
    }
}
