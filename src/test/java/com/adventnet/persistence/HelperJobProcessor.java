package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Test-only processor: runs the static UpdateManagerUtil helper named by the property "job" in a
 * child JVM, as a patch author's processor would, after UpdateManagerUtil.init. The return code is
 * the answer: 1 / 0 for true / false (1 for a job without an answer), 9 for an exception, whose
 * text getErrorMsg() then gives.
 */
public class HelperJobProcessor extends JobProcessor {

    /**
     * Returns 5 for a file not loaded, differing rows or an unknown job, apart from 0, 1 and 9.
     */
    protected int job(Properties p) throws Exception {
        String job = p.getProperty("job");
        switch (job) {
            case "move":
                // The mappings come from the child's classpath, so conf/mappings.xml must be on
                // it.
                UpdateManagerUtil.loadMigrationMappings(getClass().getClassLoader().getResourceAsStream("conf/mappings.xml"));
                UpdateManagerUtil.move(p.getProperty("from"), p.getProperty("to"));
                return 1;
            case "mappings": // each configuration's type, class, listener and pre/post change classes, compared with "expect"
                UpdateManagerUtil.loadMigrationMappings(getClass().getClassLoader().getResourceAsStream("conf/mappings.xml"));
                // Reset first; on a mismatch the built text is what getErrorMsg gives.
                errorMsg = "";
                for (Object c : UpdateManagerUtil.getConfigurationNames()) {
                    Properties props = UpdateManagerUtil.getConfigurationProps((String) c);
                    errorMsg += c + " " + props.getProperty("type") + " " + props.getProperty("class") + " " + props.getProperty("listener");
                    // The class names of the configuration's pre and post listeners, or null when
                    // none is configured.
                    for (Object o : new Object[] {UpdateManagerUtil.getPreDDChangeListener((String) c), UpdateManagerUtil.getPostDDChangeListener((String) c)}) {
                        errorMsg += " " + (o == null ? null : o.getClass().getName());
                    }
                    errorMsg += ";";
                }
                return answer(errorMsg.equals(p.getProperty("expect")));
            case "isPatchVersionsUninstall":
                return answer(UpdateManagerUtil.isPatchVersionsUninstall(p,
                        getClass().getClassLoader().getResourceAsStream("conf/ppm.properties")));
            case "getUninstall":
                return answer(UpdateManagerUtil.getUninstall(p, p.getProperty("version")));
            case "ensureBackup":
                return answer(UpdateManagerUtil.ensureBackup());
            case "addModule": // as a set-up: the module, then its DO-XMLs as the product's first start loads them
                installing(p.getProperty("module"));
                // The default "" splits to one empty name, which is skipped.
                for (String f : p.getProperty("files", "").split(",")) {
                    if (!f.isEmpty() && !new XML2DOUpdater().addXml(f, new DefaultDOXMLChangeListener(), null)) {
                        return 5;
                    }
                }
                return 1;
            case "persBackup": // 0 when nothing is written, 1 when the file reads back as the rows
                UpdateManagerUtil.loadMigrationMappings(getClass().getClassLoader().getResourceAsStream("conf/mappings.xml"));
                installing(null);
                // Relative to the working directory; the backup goes to <dir>/backup/pers.xml.
                String dir = "Patch/" + p.getProperty("patchversion") + "/" + p.getProperty("context");
                UpdateManagerUtil.generatePersonalityConfBackUpFile(dir, "pers.xml");
                File file = new File(dir + "/backup/pers.xml");
                // 0 when no file was written, 1 when it matches the three tables' rows, 5
                // otherwise.
                return !file.exists() ? 0 : sameRows(Xml2DoConverter.transform(file.getPath()), DataAccess.get(
                        List.of("DominantTableConfig", "PersonalityConfiguration", "ConstituentTable"), (Criteria) null)) ? 1 : 5;
            case "getDataDictionary": // the dictionary's name and tables, compared with "expect"
                DataDictionary dd = DataModelUpdateUtil.getDataDictionary(new File(p.getProperty("file")).toURI().toURL());
                List<String> names = new ArrayList<>();
                for (Object td : dd.getTableDefinitions()) {
                    names.add(((TableDefinition) td).getTableName());
                }
                errorMsg = dd.getName() + names;
                return answer(errorMsg.equals(p.getProperty("expect")));
            default:
                errorMsg = "unknown job " + job;
                return 5;
        }
    }

    /** Both hold the same rows (by primary key) with the same values. */
    private boolean sameRows(DataObject a, DataObject b) throws Exception {
        // Set first, so a false answer carries both objects.
        errorMsg = a + " <> " + b;
        // b's rows count down and a's count up. Every row of a must find b's row with equal
        // values. E.g. 3 and 3 give 0, while an extra row in b leaves -1.
        int n = 0;
        for (Iterator it = b.getRows(null); it.hasNext(); it.next()) {
            n--;
        }
        for (Iterator it = a.getRows(null); it.hasNext(); n++) {
            Row row = (Row) it.next(), other = b.findRow(row);
            for (Object c : row.getColumns()) {
                if (other == null || !Criteria.sameValue(row.get((String) c), other.get((String) c))) {
                    return false;
                }
            }
        }
        return n == 0;
    }

    private static int answer(boolean b) {
        return b ? 1 : 0;
    }
}
