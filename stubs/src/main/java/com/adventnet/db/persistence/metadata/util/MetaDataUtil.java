package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's MetaDataUtil, written for this project from its callers: the cache of
 * the loaded data dictionaries, by name (a module's name).
 */
public class MetaDataUtil {

    private static Map dataDictionaries = new LinkedHashMap();

    public static TableDefinition getTableDefinitionByName(String tableName) {
        for (Iterator it = dataDictionaries.values().iterator(); it.hasNext();) {
            TableDefinition td = ((DataDictionary) it.next()).getTableDefinitionByName(tableName);
            if (td != null) {
                return td;
            }
        }
        return null;
    }

    public static DataDictionary getDataDictionary(String ddName) {
        return (DataDictionary) dataDictionaries.get(ddName);
    }

    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws Exception {
        return MetaDataAccess.loadDataDictionary(url, createTables);
    }

    public static void addDataDictionaryConfiguration(DataDictionary dd) {
        dataDictionaries.put(dd.getName(), dd);
    }

    public static void removeDataDictionaryConfiguration(String ddName) {
        dataDictionaries.remove(ddName);
    }

    public static void addTableDefinition(String ddName, TableDefinition td) {
        if (getDataDictionary(ddName) == null) {
            addDataDictionaryConfiguration(new DataDictionary(ddName));
        }
        removeTableDefinition(td.getTableName());
        getDataDictionary(ddName).addTableDefinition(td);
    }

    public static void removeTableDefinition(String tableName) {
        for (Iterator it = dataDictionaries.values().iterator(); it.hasNext();) {
            ((DataDictionary) it.next()).removeTableDefinition(tableName);
        }
    }

    /** The foreign keys of every loaded table that refer to the table, null when there are none. */
    public static List getReferringForeignKeyDefinitions(String tableName) {
        List fks = new ArrayList();
        for (Iterator it = dataDictionaries.values().iterator(); it.hasNext();) {
            for (Iterator t = ((DataDictionary) it.next()).getTableDefinitions().iterator(); t.hasNext();) {
                for (Iterator f = ((TableDefinition) t.next()).getForeignKeyList().iterator(); f.hasNext();) {
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) f.next();
                    if (fk.getMasterTableName().equals(tableName)) {
                        fks.add(fk);
                    }
                }
            }
        }
        return fks.isEmpty() ? null : fks;
    }

    /** Loads, from the meta tables, the data dictionary of each application of the DataObject that is not loaded yet. */
    public static void updateCache(DataObject sbDO) throws Exception {
        for (Iterator it = sbDO.getRows("SB_Applications"); it.hasNext();) {
            String name = (String) ((Row) it.next()).get("APPL_NAME");
            if (getDataDictionary(name) == null) {
                addDataDictionaryConfiguration(SchemaBrowserUtil.getDataDictionary(name));
            }
        }
    }
}
