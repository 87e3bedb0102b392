package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Stand-in for the framework's DataSet (the rows of a query run through RelationalAPI), written for
 * this project from its callers. A COUNT column's value is an Integer.
 */
public class DataSet {

    private ResultSet resultSet;
    private Statement statement;
    private List selectColumns;

    public DataSet(ResultSet resultSet, Statement statement, List selectColumns) {
        this.resultSet = resultSet;
        this.statement = statement;
        this.selectColumns = selectColumns;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    /** The value of the index-th (1-based) column of the current row. */
    public Object getValue(int index) throws SQLException {
        Object value = resultSet.getObject(index);
        if (value instanceof Number && index <= selectColumns.size() && ((Column) selectColumns.get(index - 1)).isCount()) {
            return Integer.valueOf(((Number) value).intValue());
        }
        return value;
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
