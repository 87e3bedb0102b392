package com.adventnet.tools.update;

import java.util.ArrayList;

/**
 * Stand-in for the patch installer's UpdateManagerUtil, written for this project from its callers.
 */
public class UpdateManagerUtil {

    private static ArrayList toUninstall = new ArrayList();

    /** The patch versions the installer was asked to revert in this JVM (recorded by UpdateManager.main). */
    public static ArrayList getTheListToUninstall() {
	return toUninstall;
    }
}
