package com.adventnet.tools.update.installer;

/**
 * Stand-in for the patch installer's VersionProfile, written for this project from its callers.
 */
public class VersionProfile {

    public static VersionProfile getInstance() { throw new UnsupportedOperationException("not yet"); }

    public String[] getTheVersions() { throw new UnsupportedOperationException("not yet"); }
}
