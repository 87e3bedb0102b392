package com.adventnet.tools.update;

import java.util.ArrayList;

/**
 * Stand-in for the patch installer's UpdateManagerUtil, written for this project from its callers.
 */
public class UpdateManagerUtil {

    public static ArrayList getTheListToUninstall() { throw new UnsupportedOperationException("not yet"); }
}
