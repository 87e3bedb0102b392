package com.adventnet.db.adapter.mysql;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the framework's MySqlDBInitializer, written for this project from its callers:
 * stopDBServer shuts down the MySQL / MariaDB server on this machine at the given port, as the given
 * user. Its arguments are {port, user, [socket], [password]}; a third argument naming an existing file
 * is the socket (the server is reached over TCP all the same).
 */
public class MySqlDBInitializer {

    public void stopDBServer(String[] args) throws IOException {
        String password = args.length > 3 ? args[3] : args.length == 3 && !new File(args[2]).exists() ? args[2] : "";
        try {
            Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:" + args[0] + "/", args[1], password);
            try {
                connection.createStatement().execute("SHUTDOWN");
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new IOException("Unable to stop the database server at port " + args[0], e);
        }
    }
}
