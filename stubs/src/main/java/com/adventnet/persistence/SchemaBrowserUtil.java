package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the framework's SchemaBrowserUtil, written for this project from its callers: a module's
 * data dictionary rebuilt from the meta tables, and the applications (SB_Applications rows) they hold.
 */
public class SchemaBrowserUtil {

    private static DataObject sbDO;

    private static boolean ready;

    public static void init() throws Exception {
        sbDO = DataAccess.get("SB_Applications", (Criteria) null);
    }

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    /** The applications, read again unless marked ready since init. */
    public static DataObject getSBDO() throws Exception {
        if (!ready || sbDO == null) {
            init();
        }
        return sbDO;
    }

    public static DataDictionary getDataDictionary(String moduleName) throws Exception {
        DataDictionary dd = new DataDictionary(moduleName);
        String from = " FROM `TableDetails` `t` INNER JOIN `SB_Applications` `a` ON `t`.`APPL_ID` = `a`.`APPL_ID`";
        String where = " WHERE `a`.`APPL_NAME` = " + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().literal(moduleName);
        Map tables = new HashMap();
        Map columns = new HashMap();
        Connection connection = DataAccess.connection();
        Statement statement = connection.createStatement();
        try {
            ResultSet rs = statement.executeQuery("SELECT `t`.`TABLE_ID`, `t`.`TABLE_NAME`" + from + where + " ORDER BY `t`.`TABLE_ID`");
            while (rs.next()) {
                TableDefinition td = new TableDefinition();
                td.setTableName(rs.getString(2));
                tables.put(Long.valueOf(rs.getLong(1)), td);
                dd.addTableDefinition(td);
            }
            from = " FROM `ColumnDetails` `c` INNER JOIN `TableDetails` `t` ON `c`.`TABLE_ID` = `t`.`TABLE_ID` INNER JOIN `SB_Applications` `a` ON `t`.`APPL_ID` = `a`.`APPL_ID`";
            rs = statement.executeQuery("SELECT `c`.`COLUMN_ID`, `c`.`TABLE_ID`, `c`.`COLUMN_NAME`, `c`.`DATA_TYPE`, `c`.`MAX_SIZE`, `c`.`DEFAULT_VALUE`, `c`.`ISNULLABLE`, `c`.`ISUNIQUE`, `c`.`DISPLAY_NAME`, `c`.`GENERATOR_NAME`"
                + from + where + " ORDER BY `c`.`COLUMN_ID`");
            while (rs.next()) {
                TableDefinition td = (TableDefinition) tables.get(Long.valueOf(rs.getLong(2)));
                ColumnDefinition cd = new ColumnDefinition(td.getTableName(), rs.getString(3));
                cd.setDataType(rs.getString(4));
                cd.setMaxLength(rs.getInt(5));
                cd.setDefaultValue(cd.convert(rs.getString(6)));
                cd.setNullable(rs.getBoolean(7));
                cd.setUnique(rs.getBoolean(8));
                cd.setDisplayName(rs.getString(9));
                if (rs.getString(10) != null) {
                    cd.setUniqueValueGeneration(new UniqueValueGeneration());
                    cd.getUniqueValueGeneration().setGeneratorName(rs.getString(10));
                }
                columns.put(Long.valueOf(rs.getLong(1)), cd);
                td.addColumnDefinition(cd);
            }
            rs = statement.executeQuery("SELECT `v`.`COLUMN_ID`, `v`.`VALUE` FROM `AllowedValues` `v` INNER JOIN `ColumnDetails` `c` ON `v`.`COLUMN_ID` = `c`.`COLUMN_ID`"
                + from.substring(from.indexOf(" INNER JOIN `TableDetails`")) + where);
            while (rs.next()) {
                ColumnDefinition cd = (ColumnDefinition) columns.get(Long.valueOf(rs.getLong(1)));
                if (cd.getAllowedValues() == null) {
                    cd.setAllowedValues(new AllowedValues());
                }
                cd.getAllowedValues().getValueList().add(rs.getString(2));
            }
            rs = statement.executeQuery("SELECT `d`.`CONSTRAINT_ID`, `d`.`TABLE_ID`, `d`.`CONSTRAINT_NAME`, `d`.`CONSTRAINT_TYPE`, `m`.`TABLE_NAME`, `d`.`FK_CONSTRAINTS`, `d`.`BIDIRECTIONAL`, `k`.`COLUMN_ID`, `r`.`COLUMN_NAME`"
                + " FROM `ConstraintDefinition` `d` INNER JOIN `ConstraintColumns` `k` ON `k`.`CONSTRAINT_ID` = `d`.`CONSTRAINT_ID`"
                + " INNER JOIN `TableDetails` `t` ON `d`.`TABLE_ID` = `t`.`TABLE_ID` INNER JOIN `SB_Applications` `a` ON `t`.`APPL_ID` = `a`.`APPL_ID`"
                + " LEFT JOIN `TableDetails` `m` ON `m`.`TABLE_ID` = `d`.`MASTER_TABLE_ID` LEFT JOIN `ColumnDetails` `r` ON `r`.`COLUMN_ID` = `k`.`REF_COLUMN_ID`"
                + where + " ORDER BY `d`.`CONSTRAINT_ID`, `k`.`POSITION`");
            Map constraints = new HashMap();
            while (rs.next()) {
                TableDefinition td = (TableDefinition) tables.get(Long.valueOf(rs.getLong(2)));
                ColumnDefinition cd = (ColumnDefinition) columns.get(Long.valueOf(rs.getLong(8)));
                Object constraint = constraints.get(Long.valueOf(rs.getLong(1)));
                String type = rs.getString(4);
                if (constraint == null) {
                    constraint = newConstraint(td, type, rs.getString(3), rs.getString(5), rs.getInt(6), rs.getBoolean(7));
                    constraints.put(Long.valueOf(rs.getLong(1)), constraint);
                }
                if (type.equals("PK")) {
                    ((PrimaryKeyDefinition) constraint).getColumnList().add(cd.getColumnName());
                }
                else if (type.equals("UK")) {
                    ((UniqueKeyDefinition) constraint).getColumns().add(cd.getColumnName());
                }
                else if (type.equals("IDX")) {
                    ((IndexDefinition) constraint).getColumns().add(cd.getColumnName());
                }
                else {
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) constraint;
                    fk.getForeignKeyColumns().add(new ForeignKeyColumnDefinition(cd, new ColumnDefinition(fk.getMasterTableName(), rs.getString(9))));
                }
            }
        }
        finally {
            statement.close();
            DataAccess.release(connection);
        }
        return dd;
    }

    private static Object newConstraint(TableDefinition td, String type, String name, String master, int constraints, boolean bidirectional) {
        if (type.equals("PK")) {
            td.setPrimaryKey(new PrimaryKeyDefinition());
            td.getPrimaryKey().setName(name);
            return td.getPrimaryKey();
        }
        if (type.equals("UK")) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(name);
            td.getUniqueKeys().add(uk);
            return uk;
        }
        if (type.equals("IDX")) {
            IndexDefinition idx = new IndexDefinition();
            idx.setName(name);
            td.getIndexes().add(idx);
            return idx;
        }
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(name);
        fk.setSlaveTableName(td.getTableName());
        fk.setMasterTableName(master);
        fk.setConstraints(constraints);
        fk.setBidirectional(bidirectional);
        td.getForeignKeyList().add(fk);
        return fk;
    }
}
