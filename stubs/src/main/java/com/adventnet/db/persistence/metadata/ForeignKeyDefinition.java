package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the framework's ForeignKeyDefinition, written for this project from its callers.
 * Constraints say what happens to the slave's rows when a master row is deleted:
 * 1 ON DELETE CASCADE, 2 ON DELETE SET NULL, any other value ON DELETE RESTRICT.
 */
public class ForeignKeyDefinition {

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private int constraints;
    private boolean bidirectional;
    private String description;
    private List foreignKeyColumns = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public List getFkColumns() {
        List names = new ArrayList();
        for (Iterator it = foreignKeyColumns.iterator(); it.hasNext();) {
            names.add(((ForeignKeyColumnDefinition) it.next()).getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    public List getFkRefColumns() {
        List names = new ArrayList();
        for (Iterator it = foreignKeyColumns.iterator(); it.hasNext();) {
            names.add(((ForeignKeyColumnDefinition) it.next()).getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }

    public String toString() {
        return name + getFkColumns() + "->" + masterTableName + getFkRefColumns();
    }
}
