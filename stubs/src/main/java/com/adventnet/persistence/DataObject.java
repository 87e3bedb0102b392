package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the framework's DataObject, written for this project from its callers: rows of several
 * tables and the list of changes (ActionInfo) made to them. Rows are matched by primary key.
 */
public interface DataObject {

    boolean isEmpty();

    int size(String tableName);

    boolean containsTable(String tableName);

    List getTableNames();

    List getOperations();

    Object clone();

    /** The rows of the table, or of every table when tableName is null. */
    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The row of the table with the given row's primary key. */
    Row getRow(String tableName, Row row) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    Iterator get(String tableName, String columnName) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    void append(DataObject dataObject) throws DataAccessException;

    DataObject diff(DataObject dataObject) throws DataAccessException;
}
