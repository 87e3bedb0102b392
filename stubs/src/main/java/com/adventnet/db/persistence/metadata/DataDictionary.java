package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the framework's DataDictionary, written for this project from its callers:
 * the tables of one module. Its class is also the anchor of the framework's own conf files
 * (conf/meta-dd.xml, conf/data-dictionary.xml, conf/dynamic-value-handlers.xml).
 */
public class DataDictionary {

    private String name;

    private List tableDefinitions = new ArrayList();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List getTableDefinitions() {
        return tableDefinitions;
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        for (Iterator it = tableDefinitions.iterator(); it.hasNext();) {
            TableDefinition td = (TableDefinition) it.next();
            if (td.getTableName().equals(tableName)) {
                return td;
            }
        }
        return null;
    }

    public void addTableDefinition(TableDefinition td) {
        removeTableDefinition(td.getTableName());
        tableDefinitions.add(td);
    }

    public TableDefinition removeTableDefinition(String tableName) {
        TableDefinition td = getTableDefinitionByName(tableName);
        tableDefinitions.remove(td);
        return td;
    }

    public String toString() {
        return "DataDictionary[" + name + "] " + tableDefinitions;
    }
}
