package com.adventnet.tools.update.installer;

/**
 * Stand-in for the patch installer's VersionProfile, written for this project from its callers:
 * the versions of the patches installed in the product home (server.dir, or else server.home).
 */
public class VersionProfile {

    private static final VersionProfile INSTANCE = new VersionProfile();

    public static VersionProfile getInstance() {
	return INSTANCE;
    }

    /** The installed patch versions in install order; none when the product home has no Patch folder. */
    public String[] getTheVersions() {
	String home = System.getProperty("server.dir", System.getProperty("server.home", "."));
	String[] versions = UpdateManager.getAllServicePackVersions(home);
	return versions == null ? new String[0] : versions;
    }
}
