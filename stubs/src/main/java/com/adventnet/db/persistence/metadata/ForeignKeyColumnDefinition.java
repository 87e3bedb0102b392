package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the framework's ForeignKeyColumnDefinition, written for this project from its callers:
 * one local column and the master column it refers to.
 */
public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumnDefinition;

    private ColumnDefinition referencedColumnDefinition;

    public ForeignKeyColumnDefinition(ColumnDefinition local, ColumnDefinition referenced) {
        this.localColumnDefinition = local;
        this.referencedColumnDefinition = referenced;
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }
}
