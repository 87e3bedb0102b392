package com.adventnet.tools.update.installer;

/**
 * Stand-in for the patch installer's UpdateManager, written for this project from its callers.
 */
public class UpdateManager {

    public static String[] getAllServicePackVersions(String serverDir) { throw new UnsupportedOperationException("not yet"); }
}
