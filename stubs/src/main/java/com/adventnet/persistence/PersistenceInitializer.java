package com.adventnet.persistence;

import java.util.Properties;

/**
 * Stand-in for the framework's PersistenceInitializer, written for this project from its callers.
 */
public class PersistenceInitializer {

    public static String getConfigurationValue(String name) { throw new UnsupportedOperationException("not yet"); }

    public static void initializeDB(String serverConf) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static void stopDB() throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static Properties getDefaultDBProps() { throw new UnsupportedOperationException("not yet"); }

    public static void loadDBSchema(String moduleDir) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static void loadDD(String moduleName, String moduleDir) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static void loadDVHConf(String moduleDir) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static void loadPersonality(String moduleName, String moduleDir) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
