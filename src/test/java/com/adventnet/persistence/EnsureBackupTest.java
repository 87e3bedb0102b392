package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** ensureBackup is false when there is no backup to rely on (the dialog itself is not tested). */
class EnsureBackupTest {

    @Test
    void falseWithoutBackups() throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            String helper = HelperJobProcessor.class.getName();
            // Without a Backup directory the answer is false (0).
            assertEquals(0, ph.run("install", helper, "job=ensureBackup"), ph.output);
            ph.file("Backup").mkdirs();
            // An empty Backup directory is still not enough, so the answer stays false.
            assertEquals(0, ph.run("install", helper, "job=ensureBackup"), ph.output);
        }
    }
}
