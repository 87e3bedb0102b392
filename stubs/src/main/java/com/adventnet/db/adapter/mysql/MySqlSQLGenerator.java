package com.adventnet.db.adapter.mysql;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's MySQL SQL generator, written for this project from its callers:
 * MySQL / MariaDB SQL for select, update and delete queries, criteria, create table and the
 * eleven alter-table operations. Data types: CHAR, SCHAR, NCHAR as VARCHAR(max size, else 255),
 * INTEGER as INT, DECIMAL as DECIMAL(max size, else 19, 4), SBLOB as BLOB, the others by their name.
 * Constraint names are cut to 30 characters, as the framework keeps them.
 */
public class MySqlSQLGenerator {

    public static String name(String constraintName) {
        return constraintName != null && constraintName.length() > 30 ? constraintName.substring(0, 30) : constraintName;
    }

    static String quote(String name) {
        return "`" + name + "`";
    }

    private static String list(List names) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = names.iterator(); it.hasNext();) {
            sb.append(quote((String) it.next())).append(it.hasNext() ? ", " : "");
        }
        return sb.toString();
    }

    public String literal(Object value) {
        value = Row.value(value);
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
        }
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    public String column(Column column) {
        String sql = column.getColumnName().equals("*") ? (column.getTableAlias() == null ? "*" : quote(column.getTableAlias()) + ".*")
            : (column.getTableAlias() == null ? "" : quote(column.getTableAlias()) + ".") + quote(column.getColumnName());
        sql = column.isDistinct() ? "DISTINCT " + sql : sql;
        return column.isCount() ? "COUNT(" + sql + ")" : sql;
    }

    public String getSQLForCriteria(Criteria criteria) {
        if (criteria.getColumn() == null) {
            return "(" + getSQLForCriteria(criteria.getLeftCriteria()) + " " + criteria.getOperator() + " " + getSQLForCriteria(criteria.getRightCriteria()) + ")";
        }
        String column = column(criteria.getColumn());
        Object value = criteria.getValue();
        switch (criteria.getComparator()) {
            case Criteria.EQUAL:
                return column + (value == null ? " IS NULL" : " = " + literal(value));
            case Criteria.NOT_EQUAL:
                return column + (value == null ? " IS NOT NULL" : " <> " + literal(value));
            case Criteria.LIKE:
            case Criteria.ENDS_WITH:
                String pattern = value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                pattern = criteria.getComparator() == Criteria.LIKE ? pattern.replace('*', '%') : "%" + pattern;
                return column + " LIKE " + literal(pattern);
            case Criteria.IN:
            case Criteria.NOT_IN:
                StringBuilder sb = new StringBuilder();
                Object[] values = criteria.values();
                for (int i = 0; i < values.length; i++) {
                    sb.append(i > 0 ? ", " : "").append(literal(values[i]));
                }
                return column + (criteria.getComparator() == Criteria.IN ? " IN (" : " NOT IN (") + sb + ")";
            default:
                throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator());
        }
    }

    private String where(Criteria criteria) {
        return criteria == null ? "" : " WHERE " + getSQLForCriteria(criteria);
    }

    public String getSQLForSelect(SelectQuery query) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List columns = query.getSelectColumns();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(column((Column) columns.get(i)));
        }
        sql.append(columns.isEmpty() ? "*" : "").append(" FROM ").append(quote((String) query.getTableList().get(0)));
        for (Iterator it = query.getJoins().iterator(); it.hasNext();) {
            Join join = (Join) it.next();
            sql.append(join.getJoinType() == 1 ? " LEFT JOIN " : " INNER JOIN ").append(quote(join.getReferencedTableName())).append(" ON ");
            for (int i = 0; i < join.getBaseTableColumns().length; i++) {
                sql.append(i > 0 ? " AND " : "").append(quote(join.getBaseTableName())).append(".").append(quote(join.getBaseTableColumns()[i]))
                    .append(" = ").append(quote(join.getReferencedTableName())).append(".").append(quote(join.getReferencedTableColumns()[i]));
            }
        }
        sql.append(where(query.getCriteria()));
        for (int i = 0; i < query.getSortColumns().size(); i++) {
            SortColumn sort = (SortColumn) query.getSortColumns().get(i);
            sql.append(i > 0 ? ", " : " ORDER BY ").append(column(sort.getColumn())).append(sort.isAscending() ? " ASC" : " DESC");
        }
        return sql.toString();
    }

    public String getSQLForUpdate(UpdateQuery query) {
        StringBuilder sql = new StringBuilder("UPDATE " + quote(query.getTableName()) + " SET ");
        for (Iterator it = query.getUpdateColumns().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sql.append(quote((String) entry.getKey())).append(" = ").append(literal(entry.getValue())).append(it.hasNext() ? ", " : "");
        }
        return sql + where(query.getCriteria());
    }

    public String getSQLForDelete(String tableName, Criteria criteria) {
        return "DELETE FROM " + quote(tableName) + where(criteria);
    }

    private String type(String dataType, int maxLength) {
        switch (String.valueOf(dataType)) {
            case "CHAR":
            case "SCHAR":
            case "NCHAR":
                return "VARCHAR(" + (maxLength > 0 ? maxLength : 255) + ")";
            case "INTEGER":
                return "INT";
            case "DECIMAL":
                return "DECIMAL(" + (maxLength > 0 ? maxLength : 19) + ",4)";
            case "SBLOB":
                return "BLOB";
            default:
                return dataType;
        }
    }

    private String columnSQL(ColumnDefinition cd) {
        return quote(cd.getColumnName()) + " " + type(cd.getDataType(), cd.getMaxLength()) + (cd.isNullable() ? "" : " NOT NULL")
            + (cd.getDefaultValue() == null ? "" : " DEFAULT " + literal(cd.getDefaultValue())) + (cd.isUnique() ? " UNIQUE" : "");
    }

    private String foreignKey(String name, List local, String master, List references, int constraints) {
        return "CONSTRAINT " + quote(name(name)) + " FOREIGN KEY (" + list(local) + ") REFERENCES " + quote(master) + " (" + list(references) + ") ON DELETE "
            + (constraints == 1 ? "CASCADE" : constraints == 2 ? "SET NULL" : "RESTRICT");
    }

    public String getSQLForCreateTable(TableDefinition td) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + quote(td.getTableName()) + " (");
        for (Iterator it = td.getColumnList().iterator(); it.hasNext();) {
            sql.append(columnSQL((ColumnDefinition) it.next())).append(", ");
        }
        sql.append("CONSTRAINT ").append(quote(name(td.getPrimaryKey().getName()))).append(" PRIMARY KEY (").append(list(td.getPrimaryKey().getColumnList())).append(")");
        for (Iterator it = td.getUniqueKeys().iterator(); it.hasNext();) {
            UniqueKeyDefinition uk = (UniqueKeyDefinition) it.next();
            sql.append(", CONSTRAINT ").append(quote(name(uk.getName()))).append(" UNIQUE (").append(list(uk.getColumns())).append(")");
        }
        for (Iterator it = td.getIndexes().iterator(); it.hasNext();) {
            IndexDefinition idx = (IndexDefinition) it.next();
            sql.append(", INDEX ").append(quote(name(idx.getName()))).append(" (").append(list(idx.getColumns())).append(")");
        }
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            sql.append(", ").append(foreignKey(fk.getName(), fk.getFkColumns(), fk.getMasterTableName(), fk.getFkRefColumns(), fk.getConstraints()));
        }
        return sql + ")";
    }

    /**
     * The column an add (1) or modify (2) column query gives: what the query sets, the rest of the
     * old column. Allowed values with no value mean none.
     */
    public static ColumnDefinition getNewColumnDefinition(AlterTableQuery query, ColumnDefinition old) {
        AlterTableQueryImpl q = (AlterTableQueryImpl) query;
        int[] modified = query.getModifiedValues();
        boolean all = old == null;
        ColumnDefinition cd = new ColumnDefinition(query.getTableName(), query.getColumnName());
        cd.setDataType(all || modified[1] == 1 ? query.getDataType() : old.getDataType());
        cd.setMaxLength(all || modified[2] == 1 ? query.getMaxLength() : old.getMaxLength());
        cd.setDefaultValue(all || modified[3] == 1 ? query.getDefaultValue() : old.getDefaultValue());
        cd.setNullable(all || modified[4] == 1 ? query.isNullable() : old.isNullable());
        cd.setUnique(all || modified[5] == 1 ? query.isUnique() : old.isUnique());
        cd.setDescription(all || q.isSet("description") ? query.getDescription() : old.getDescription());
        cd.setDisplayName(all || q.isSet("displayName") ? query.getDisplayName() : old.getDisplayName());
        AllowedValues av = all || q.isSet("allowedValues") ? query.getAllowedValues() : old.getAllowedValues();
        cd.setAllowedValues(av == null || av.getValueList().isEmpty() ? null : av);
        cd.setUniqueValueGeneration(all || q.isSet("uniqueValueGeneration") ? query.getUniqueValueGeneration() : old.getUniqueValueGeneration());
        return cd;
    }

    public String getSQLForAlterTable(AlterTableQuery query) {
        String sql = "ALTER TABLE " + quote(query.getTableName()) + " ";
        String constraint = quote(String.valueOf(name(query.getConstraintName())));
        switch (query.getOperationType()) {
            case 1:
                return sql + "ADD " + columnSQL(getNewColumnDefinition(query, null));
            case 2:
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(query.getTableName());
                ColumnDefinition old = td == null ? null : td.getColumnDefinitionByName(query.getColumnName());
                return sql + "MODIFY " + columnSQL(getNewColumnDefinition(query, old));
            case 3:
                return sql + "DROP " + quote(query.getColumnName());
            case 4:
                return sql + "ADD CONSTRAINT " + constraint + " UNIQUE (" + list(query.getUniqueCols()) + ")";
            case 5:
            case 11:
                return sql + "DROP INDEX " + constraint;
            case 6:
                return sql + "ADD " + foreignKey(query.getConstraintName(), query.getFKLocalColumns(), query.getFKMasterTableName(), query.getFKReferenceColumns(), query.getFKConstraint());
            case 7:
                return sql + "DROP FOREIGN KEY " + constraint;
            case 8:
                return sql + "DROP PRIMARY KEY";
            case 9:
                return sql + "ADD CONSTRAINT " + constraint + " PRIMARY KEY (" + list(query.getPKColumns()) + ")";
            case 10:
                return sql + "ADD INDEX " + constraint + " (" + list(query.getIndexColumns()) + ")";
            default:
                throw new IllegalArgumentException("Unknown alter table operation " + query.getOperationType());
        }
    }
}
