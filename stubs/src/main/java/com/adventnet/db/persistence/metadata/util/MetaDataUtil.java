package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.List;

/**
 * Stand-in for the framework's MetaDataUtil, written for this project from its callers.
 */
public class MetaDataUtil {

    public static TableDefinition getTableDefinitionByName(String tableName) { throw new UnsupportedOperationException("not yet"); }

    public static DataDictionary getDataDictionary(String ddName) { throw new UnsupportedOperationException("not yet"); }

    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static void addDataDictionaryConfiguration(DataDictionary dd) { throw new UnsupportedOperationException("not yet"); }

    public static void removeDataDictionaryConfiguration(String ddName) { throw new UnsupportedOperationException("not yet"); }

    public static void addTableDefinition(String ddName, TableDefinition td) { throw new UnsupportedOperationException("not yet"); }

    public static void removeTableDefinition(String tableName) { throw new UnsupportedOperationException("not yet"); }

    public static List getReferringForeignKeyDefinitions(String tableName) { throw new UnsupportedOperationException("not yet"); }

    public static void updateCache(DataObject sbDO) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
