package com.adventnet.db.api;

import com.adventnet.db.adapter.mysql.MySqlDBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the framework's RelationalAPI, written for this project from its callers.
 */
public class RelationalAPI {

    public static RelationalAPI getInstance() { throw new UnsupportedOperationException("not yet"); }

    public Connection getConnection() throws SQLException { throw new UnsupportedOperationException("not yet"); }

    public void execute(String sql) throws SQLException { throw new UnsupportedOperationException("not yet"); }

    public void execute(Connection connection, String sql) throws SQLException { throw new UnsupportedOperationException("not yet"); }

    public String getSelectSQL(SelectQuery query) { throw new UnsupportedOperationException("not yet"); }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException { throw new UnsupportedOperationException("not yet"); }

    public MySqlDBAdapter getDBAdapter() { throw new UnsupportedOperationException("not yet"); }
}
