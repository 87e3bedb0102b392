/*
 * Runs the move job of HelperJobProcessor on a move configuration from the patch's mappings.xml.
 * First, only one of the two listed files exists, and the job must fail and move neither; once
 * both exist, it must move both, keeping their subfolders.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** UpdateManagerUtil.move moves the files of the move configurations, or none when one is missing. */
class MoveFilesTest {

    @Test
    void movesListedFilesOrNone() throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            ph.writePatch("conf/mappings.xml", "<mappings><configuration name=\"old-confs\" type=\"move\">"
                    + "<file name=\"a.xml\"/><file name=\"Module/b.xml\"/></configuration></mappings>");
            // Sets UpdateOperation for the child JVM.
            ph.options.add("-DUpdateOperation=1");
            String[] job = {"job=move", "from=conf", "to=old"};
            ph.write("conf/a.xml", "a");
            assertEquals(9, ph.run("install", HelperJobProcessor.class.getName(), job), ph.output);
            // Module/b.xml is missing, so the job fails and a.xml stays where it is.
            assertTrue(ph.error.startsWith("java.io.FileNotFoundException"), ph.error);
            assertTrue(ph.file("conf/a.xml").exists());
            assertFalse(ph.file("old/a.xml").exists());

            ph.write("conf/Module/b.xml", "b");
            assertEquals(1, ph.run("install", HelperJobProcessor.class.getName(), job), ph.output);
            assertEquals("a", Files.readString(ph.file("old/a.xml").toPath()));
            // Subfolders under from are recreated under to.
            assertEquals("b", Files.readString(ph.file("old/Module/b.xml").toPath()));
            assertFalse(ph.file("conf/a.xml").exists());
            assertFalse(ph.file("conf/Module/b.xml").exists());
        }
    }
}
