/*
 * One class serves both roles, so a mappings file can name it as the processor, as a dd listener,
 * or as a pre- or post-class. The two roles share only write, which appends one line per call to a
 * file in the run's working directory and creates the file on first use. Lines from earlier runs
 * in the same directory therefore stay.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;

/**
 * Test-only. As a processor: DefaultPostProcessor.install, then what DataModelUpdateUtil's getters answer for
 * conf/Shop/data-dictionary.xml goes to getters.txt. As a dd listener: each call goes to
 * ddlistener.txt; the change named by -Ddecline ("table operation column/constraint") is declined.
 */
public class DDTestProcessor extends DefaultPostProcessor implements PrePostDDChange {

    public int install(Properties p) {
        // The getters are read only after the inherited install has run, and its result is passed
        // back unchanged.
        int result = super.install(p);
        String file = "conf/Shop/data-dictionary.xml", dd = DataModelUpdateUtil.getDDNameForDDFileName(file);
        // True only when the handler recorded for the file is the very instance (==) registered as
        // the updator of configuration "shop-dd".
        StringBuilder s = new StringBuilder(dd + " " + (DataModelUpdateUtil.getHandlerForDD(file) == UpdateManagerUtil.getUpdator("shop-dd")));
        List[] changes = DataModelUpdateUtil.getChangesForDDName(dd);
        // Writes only non-empty change lists, as index=size. For example, one change at each of
        // indexes 4 and 5 gives " 4=1 5=1". A null array leaves just the name and the boolean.
        for (int i = 0; changes != null && i < changes.length; i++) {
            s.append(changes[i] == null || changes[i].isEmpty() ? "" : " " + i + "=" + changes[i].size());
        }
        write("getters.txt", s.toString());
        return result;
    }

    private static void write(String file, String line) {
        try {
            Files.writeString(Path.of(file), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean log(String call) {
        write("ddlistener.txt", call);
        // False for exactly one line: "pre " followed by the decline property. The post methods
        // ignore the result.
        return !call.equals("pre " + System.getProperty("decline"));
    }

    private static String name(AlterTableQuery q) {
        // The column name wins when present; otherwise the constraint name is used, so "Item 4
        // Item_UK1" names a constraint change.
        return q.getTableName() + " " + q.getOperationType() + " " + (q.getColumnName() != null ? q.getColumnName() : q.getConstraintName());
    }

    public boolean preInvokeForAlterTable(AlterTableQuery q) {
        return log("pre " + name(q));
    }

    public void postInvokeForAlterTable(AlterTableQuery q) {
        log("post " + name(q));
    }

    public boolean preInvokeForCreateTable(TableDefinition td) {
        return log("pre create " + td.getTableName());
    }

    public void postInvokeForCreateTable(TableDefinition td) {
        log("post create " + td.getTableName());
    }

    public boolean preInvokeForDropTable(TableDefinition td) {
        return log("pre drop " + td.getTableName());
    }

    public void postInvokeForDropTable(TableDefinition td) {
        log("post drop " + td.getTableName());
    }
}
