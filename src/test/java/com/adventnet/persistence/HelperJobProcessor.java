package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

/**
 * Test-only processor: runs the static UpdateManagerUtil helper named by the property "job" in a
 * child JVM, as a patch author's processor would, after UpdateManagerUtil.init. The return code is
 * the answer: 1 / 0 for true / false (1 for a job without an answer), 9 for an exception, whose
 * text getErrorMsg() then gives.
 */
public class HelperJobProcessor implements PrePostProcessInterface {

    private String errorMsg = "";

    public int install(Properties p) {
        try {
            UpdateManagerUtil.init(p);
            String job = p.getProperty("job");
            switch (job) {
                case "move":
                    UpdateManagerUtil.loadMigrationMappings(getClass().getClassLoader().getResourceAsStream("conf/mappings.xml"));
                    UpdateManagerUtil.move(p.getProperty("from"), p.getProperty("to"));
                    return 1;
                case "isPatchVersionsUninstall":
                    return answer(UpdateManagerUtil.isPatchVersionsUninstall(p,
                            getClass().getClassLoader().getResourceAsStream("conf/ppm.properties")));
                case "getUninstall":
                    return answer(UpdateManagerUtil.getUninstall(p, p.getProperty("version")));
                case "ensureBackup":
                    return answer(UpdateManagerUtil.ensureBackup());
                default:
                    errorMsg = "unknown job " + job;
                    return 5;
            }
        } catch (Exception e) {
            errorMsg = e.toString();
            return 9;
        }
    }

    private static int answer(boolean b) {
        return b ? 1 : 0;
    }

    public int revert(Properties p) {
        return install(p);
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Object[] getFilesToModify() {
        return null;
    }
}
