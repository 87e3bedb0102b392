/*
 * Writes conf/ppm.properties into patch update.jars and orders the patch folders by modification
 * time. It then checks the uninstall jobs of HelperJobProcessor: 1 while SP3's update.jar allows
 * uninstall, 0 once it does not.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Whether the installed patches from the current one on may be uninstalled (their update.jar's conf/ppm.properties). */
class PatchUninstallTest {

    @Test
    void answersFromLaterPatchesUpdateJars() throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            ph.patchVersion = "SP2";
            // The current patch's own properties come from the patch folder on the child's class
            // path.
            ph.writePatch("conf/ppm.properties", "uninstall=true\n");
            // SP1 is given a folder but no update.jar.
            ph.file("Patch/SP1/main").mkdirs();
            updateJar(ph, "SP2", "uninstall=true\n");
            updateJar(ph, "SP3", "uninstall=true\n");
            long now = System.currentTimeMillis();
            for (int i = 1; i <= 3; i++) {
                // SP1 is oldest (now - 300000 ms) and SP3 newest (now - 100000 ms), so SP3 comes
                // after the current SP2.
                ph.file("Patch/SP" + i).setLastModified(now - (4 - i) * 100000L);
            }
            String helper = HelperJobProcessor.class.getName();
            assertEquals(1, ph.run("install", helper, "job=isPatchVersionsUninstall"), ph.output);
            assertEquals(1, ph.run("install", helper, "job=getUninstall", "version=SP3"), ph.output);

            updateJar(ph, "SP3", "uninstall=false\n");
            // Keeps SP3 the most recently modified patch after its jar is rewritten.
            ph.file("Patch/SP3").setLastModified(now);
            assertEquals(0, ph.run("install", helper, "job=isPatchVersionsUninstall"), ph.output);
            assertEquals(0, ph.run("install", helper, "job=getUninstall", "version=SP3"), ph.output);
        }
    }

    /**
     * Writes a jar at Patch/<version>/main/PostInstall/updatemanager/update.jar holding only
     * conf/ppm.properties.
     */
    static void updateJar(ProductHome ph, String version, String ppm) throws Exception {
        RevertPersistenceJarTest.writeJar(ph.file("Patch/" + version + "/main/PostInstall/updatemanager/update.jar"),
                Map.of("conf/ppm.properties", ppm));
    }
}
