package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

/**
 * The plumbing of the test-only processors: install runs UpdateManagerUtil.init, then the job; an exception
 * returns 9, its text then given by getErrorMsg(). Revert runs install; no files are backed up or modified.
 */
public abstract class JobProcessor implements PrePostProcessInterface {

    /**
     * Stays "" unless install catches an exception, so getErrorMsg gives "" after a run that
     * succeeded.
     */
    protected String errorMsg = "";

    public int install(Properties p) {
        try {
            UpdateManagerUtil.init(p);
            return job(p);
        } catch (Exception e) {
            // Any exception, including one from UpdateManagerUtil.init, becomes return code 9. The
            // tests read 9 as failure and the harness prints this text on its "error: " line.
            errorMsg = e.toString();
            return 9;
        }
    }

    /** The job named by the properties, after UpdateManagerUtil.init; its return code. */
    protected abstract int job(Properties p) throws Exception;

    /** As an install starts: UpdateOperation 1, the MicKey, then the module (when not null) registered without its conf files. */
    static void installing(String module) throws Exception {
        System.setProperty("UpdateOperation", "1");
        UpdateManagerUtil.initializeMicKey();
        if (module != null) {
            UpdateManagerUtil.addModuleWithoutConfFiles(module);
        }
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
        // Null, not an empty array: this processor names no files to modify.
        return null;
    }
}
