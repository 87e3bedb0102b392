package com.adventnet.mfw;

/**
 * Stand-in for the framework's ConfPopulator, written for this project from its callers.
 */
public class ConfPopulator {

    public static Long getModuleId(String moduleName) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
