package com.adventnet.persistence;

/**
 * Stand-in for the framework's ActionInfo, written for this project from its callers:
 * one pending change of a DataObject, 1 insert, 2 update or 3 delete of a row.
 */
public class ActionInfo {

    private int operation;

    private Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    public String toString() {
        return (operation == 1 ? "insert " : operation == 2 ? "update " : "delete ") + value;
    }
}
