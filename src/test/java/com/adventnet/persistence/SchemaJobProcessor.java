package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Test-only processor on module Shop (tables Item, Part): after init and initializeMicKey, job=addModule registers the
 * module, other jobs import data (Item, Part from database "from" to "to") or run the small helpers. Answer in
 * answer.txt; returns 1, or 9 and the exception.
 */
public class SchemaJobProcessor extends JobProcessor {

    /**
     * Writes the answer to answer.txt and returns 1; any exception is thrown on to the caller.
     */
    protected int job(Properties p) throws Exception {
        installing(null);
        Object answer;
        // A missing job property throws NullPointerException here; every job but addModule takes
        // the import branch.
        if (p.getProperty("job").equals("addModule")) { // the DD from the meta tables, then the file's
            UpdateManagerUtil.addModuleWithoutConfFiles("Shop");
            // Both dictionaries go through describe, so line one (meta tables) and line two (the
            // conf file) compare as text.
            answer = describe(SchemaBrowserUtil.getDataDictionary("Shop")) + "\n"
                    + describe(DataDictionaryParser.parse(new File("conf/Shop/data-dictionary.xml").toURI().toURL()));
        } else { // Item by the list form, Part by the DD form
            DataDictionary dd = SchemaBrowserUtil.getDataDictionary("Shop");
            // With Item dropped, Part is the only Shop table left in this DD, so the DD-form
            // import below is not also handed Item.
            dd.removeTableDefinition("Item");
            UpdateManagerUtil.importData(p.getProperty("from"), p.getProperty("to"), List.of("Item"));
            UpdateManagerUtil.importData(p.getProperty("from"), p.getProperty("to"), dd);
            // These seven values appear in answer.txt in this order. The sort gets Part, Module,
            // Item so its reordering shows.
            answer = Arrays.asList(UpdateManagerUtil.isDBHasTables("Item"), UpdateManagerUtil.isDBHasTables("Tabs_Populated_ByXml"),
                    UpdateManagerUtil.isDBHasTables("Nothing"), UpdateManagerUtil.getUVGColumnName("Item"), UpdateManagerUtil.getUVGColumnName("Part"),
                    UpdateManagerUtil.sortTablesBasedOnTableID(List.of("Part", "Module", "Item")), UpdateManagerUtil.getAllModuleDO().size("Module"));
        }
        // The list prints as "[a, b, ...]"; an existing answer.txt is overwritten.
        Files.writeString(new File("answer.txt").toPath(), answer.toString());
        return 1;
    }

    /** Tables, columns (name, type, size, default, nullable, unique, allowed values, generator) and keys. */
    static String describe(DataDictionary dd) {
        StringBuilder b = new StringBuilder(dd.getName());
        for (Object t : dd.getTableDefinitions()) {
            TableDefinition td = (TableDefinition) t;
            b.append(" | ").append(td.getTableName());
            for (Object c : td.getColumnList()) {
                ColumnDefinition cd = (ColumnDefinition) c;
                // Allowed values and generator may be null and then print as null.
                b.append(Arrays.asList(cd.getColumnName(), cd.getDataType(), cd.getMaxLength(), cd.getDefaultValue(), cd.isNullable(), cd.isUnique(),
                        cd.getAllowedValues() == null ? null : cd.getAllowedValues().getValueList(),
                        cd.getUniqueValueGeneration() == null ? null : cd.getUniqueValueGeneration().getGeneratorName()));
            }
            // Every table needs a primary key here; a null one throws.
            b.append(" PK " + td.getPrimaryKey().getName() + td.getPrimaryKey().getColumnList());
            for (Object f : td.getForeignKeyList()) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) f;
                b.append(" FK " + fk + " " + fk.getConstraints() + " " + fk.isBidirectional());
            }
            b.append(" UK " + td.getUniqueKeys() + " IDX " + td.getIndexes());
        }
        return b.toString();
    }
}
