package com.adventnet.db.api;

import com.adventnet.db.adapter.mysql.MySqlDBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Stand-in for the framework's RelationalAPI, written for this project from its callers: new
 * connections to the database of the product's settings (conf/database_params.conf), which the caller
 * closes, and SQL run on them.
 */
public class RelationalAPI {

    private static RelationalAPI instance = new RelationalAPI();

    private MySqlDBAdapter dbAdapter = new MySqlDBAdapter();

    public static RelationalAPI getInstance() {
        return instance;
    }

    public Connection getConnection() throws SQLException {
        Properties props = PersistenceInitializer.getDefaultDBProps();
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password", ""));
    }

    public void execute(String sql) throws SQLException {
        Connection connection = getConnection();
        try {
            execute(connection, sql);
        }
        finally {
            connection.close();
        }
    }

    public void execute(Connection connection, String sql) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            statement.execute(sql);
        }
        finally {
            statement.close();
        }
    }

    public String getSelectSQL(SelectQuery query) {
        return dbAdapter.getSQLGenerator().getSQLForSelect(query);
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        Statement statement = connection.createStatement();
        return new DataSet(statement.executeQuery(getSelectSQL(query)), statement, query.getSelectColumns());
    }

    public MySqlDBAdapter getDBAdapter() {
        return dbAdapter;
    }
}
