/*
 * Job processor run by SchemaChangeTest. job registers module Shop, runs the ';'-separated
 * statements of property sql, then runs the job named by property job. backfill adds two Item
 * columns, fills them and tries to make both not-null, returning 1 only when SEQ succeeds and
 * LABEL fails. dd diffs new-dd.xml against Shop and applies the changes. It writes the change
 * lists, three dictionary descriptions and two error messages to out.txt. Any other job returns 5.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;

import java.io.File;
import java.nio.file.*;
import java.util.*;

/** Test-only processor: module Shop registered, then the SQL of "sql" (";"-separated), then the job; "dd" writes out.txt. */
public class SchemaChangeProcessor extends JobProcessor {

    protected int job(Properties p) throws Exception {
        installing("Shop");
        // A missing sql property or a doubled ';' yields empty pieces, which are skipped.
        for (String s : p.getProperty("sql", "").split(";")) {
            if (!s.isEmpty()) {
                RelationalAPI.getInstance().execute(s);
            }
        }
        switch (p.getProperty("job")) {
            case "backfill":
                AlterTableQuery seq = add("SEQ", "BIGINT"), label = add("LABEL", "CHAR");
                // The generator name Item.SEQ is what ColumnDetails shows after the run.
                seq.setUniqueValueGeneration(new UniqueValueGeneration());
                seq.getUniqueValueGeneration().setGeneratorName("Item.SEQ");
                DataAccess.alterTable(seq);
                DataAccess.alterTable(label);
                // SEQ gets values for existing rows. LABEL copies Cat.NAME wherever Item.CAT_ID
                // matches Cat.CAT_ID, so items without a matching category stay null.
                UpdateManagerUtil.generateValuesForNewUVGColumn("Item", "SEQ");
                UpdateManagerUtil.updateNewlyAddedColValues("Item", "LABEL", "CAT_ID", "Cat", "CAT_ID", "NAME");
                boolean notNull = UpdateManagerUtil.makeColumnAsNotNull(seq);
                // Returns 1 only if SEQ became not-null and the query with operation code 2 on
                // LABEL, which still holds nulls, reports false.
                return notNull && !UpdateManagerUtil.makeColumnAsNotNull(new AlterTableQueryImpl("Item", "LABEL", 2)) ? 1 : 0;
            case "dd":
                DataDictionary dd = DataModelUpdateUtil.getDataDictionary(new File("new-dd.xml").toURI().toURL());
                // One slot per change type, filled by generateChangesForDD; each slot's index is
                // printed before its entries.
                List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
                StringBuilder out = new StringBuilder();
                out.append(DataModelUpdateUtil.generateChangesForDD(dd, changes, new List[changes.length]));
                for (int i = 0; i < changes.length; i++) {
                    out.append(' ').append(i).append(':');
                    // An empty slot is left null and prints nothing after its index.
                    for (Object o : changes[i] == null ? List.of() : changes[i]) {
                        // An ALTER prints as table.column (or constraint)/operation code, a table
                        // definition by its name, and anything else by toString.
                        out.append(o instanceof AlterTableQuery q ? q.getTableName() + "." + (q.getColumnName() != null ? q.getColumnName()
                                : q.getConstraintName()) + "/" + q.getOperationType() : o instanceof TableDefinition t ? t.getTableName() : o).append(';');
                    }
                }
                DataModelUpdateUtil.applyDDChanges(changes, new HashMap(Map.of("Tag", "Shop")), new DefaultDDChangeListener());
                // Prints three lines: the parsed file, then Shop as SchemaBrowserUtil and as
                // MetaDataUtil see it after the apply. The test expects all three to be equal.
                out.append('\n').append(describe(dd)).append('\n').append(describe(SchemaBrowserUtil.getDataDictionary("Shop")))
                        .append('\n').append(describe(MetaDataUtil.getDataDictionary("Shop"))).append('\n');
                List atqs = List.of(add("NN", "INTEGER"));
                ((AlterTableQuery) atqs.get(0)).setNullable(false);
                // With this listener vetoing, the NN query adds nothing to out. The test reads the
                // next line as the NN error from the loop below.
                DataModelUpdateUtil.executeAlterTableQueries(atqs, new DefaultDDChangeListener() {
                    public boolean preInvokeForAlterTable(AlterTableQuery q) {
                        return false;
                    }
                }, true);
                // Each query runs alone with the default listener. NN without a default and the
                // absent column MISSING both fail, giving one message line each.
                for (Object q : List.of(atqs.get(0), new AlterTableQueryImpl("Item", "MISSING", 2))) {
                    try {
                        DataModelUpdateUtil.executeAlterTableQueries(List.of(q), new DefaultDDChangeListener(), true);
                    } catch (MetaDataException e) {
                        out.append(e.getMessage()).append('\n');
                    }
                }
                Files.writeString(Path.of("out.txt"), out);
                return 1;
            default:
                return 5;
        }
    }

    private static AlterTableQuery add(String column, String type) {
        AlterTableQuery q = new AlterTableQueryImpl("Item", column, 1);
        q.setDataType(type);
        return q;
    }

    /** Per table: columns (type, size, nullable, default), primary key, foreign keys, unique keys, indexes. */
    private static String describe(DataDictionary dd) {
        Map<String, String> tables = new TreeMap<>();
        for (Object o : dd.getTableDefinitions()) {
            TableDefinition t = (TableDefinition) o;
            StringBuilder s = new StringBuilder();
            for (Object c : t.getColumnList()) {
                ColumnDefinition cd = (ColumnDefinition) c;
                s.append(cd).append(cd.getMaxLength()).append(cd.isNullable() ? "" : "!").append(cd.getDefaultValue()).append(' ');
            }
            tables.put(t.getTableName(), s + "" + t.getPrimaryKey() + t.getForeignKeyList() + t.getUniqueKeys() + t.getIndexes());
        }
        return tables.toString();
    }
}
