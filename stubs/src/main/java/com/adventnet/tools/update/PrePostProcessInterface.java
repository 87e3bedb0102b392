package com.adventnet.tools.update;

import java.util.Properties;

/**
 * Stand-in for the patch installer's PrePostProcessInterface, written for this project from its
 * callers: what the installer calls on a pre- or post-processor of a patch.
 */
public interface PrePostProcessInterface {

    int install(Properties properties);

    int revert(Properties properties);

    boolean isFilesToBeBackedUp();

    String getErrorMsg();

    Object[] getFilesToModify();
}
