package com.adventnet.persistence.personality;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the framework's PersonalityConfigurationUtil, written for this project from its callers.
 */
public class PersonalityConfigurationUtil {

    public static void initializePersonalityConfiguration(String moduleName, Object unused) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static void removePersonality(String personalityName) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }

    public static void addPersonalities(String moduleName, DataObject dataObject) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static boolean isPartOfPersonality(String tableName) throws DataAccessException { throw new UnsupportedOperationException("not yet"); }
}
