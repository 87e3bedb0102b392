package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's PrimaryKeyDefinition, written for this project from its callers.
 */
public class PrimaryKeyDefinition {

    private String name;

    private List columnList = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List getColumnList() {
        return columnList;
    }

    public String toString() {
        return name + columnList;
    }
}
