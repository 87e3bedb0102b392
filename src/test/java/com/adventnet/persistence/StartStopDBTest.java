/*
 * Installs a fresh MariaDB data directory and points the product's settings at a free port. It
 * then runs the install and revert steps of StartDBPreProcessor and StopDBPostProcessor in a fixed
 * order, and after each step checks over plain JDBC whether a server answers. sql and stopped are
 * the only probes, and neither throws.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** With StartDBServer=true the processors start and stop the product's mariadbd on mysql/data, at a free port (never 3306). */
class StartStopDBTest {

    @Test
    void processorsStartAndStopTheProductServer() throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            String url;
            // Port 0 makes the system pick a free port. The socket closes at once, so the server
            // can bind that port later.
            try (ServerSocket probe = new ServerSocket(0)) {
                url = "jdbc:mariadb://localhost:" + probe.getLocalPort() + "/";
            }
            File data = ph.file("mysql/data");
            ProcessBuilder install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=root",
                    "--auth-root-authentication-method=normal");
            assertEquals(0, install.redirectErrorStream(true).redirectOutput(new File(ph.root, "install.log")).start().waitFor());
            // MariaDB treats a directory under the data directory as a database, so this creates
            // the empty database startstop that the url names.
            new File(data, "startstop").mkdir();
            ph.write("conf/database_params.conf", "url=" + url + "startstop\nusername=root\npassword=\nDBName=mysql\nStartDBServer=true\n");
            try {
                assertEquals(1, ph.run("install", StartDBPreProcessor.class.getName()), ph.output);
                assertEquals("Persistence", sql(url + "startstop", "SELECT MODULENAME FROM Module"));
                assertEquals(1, ph.run("install", StopDBPostProcessor.class.getName()), ph.output);
                // Order matters: install of the stop step must stop the server, its revert starts
                // it again, and the start step's revert stops it once more.
                assertTrue(stopped(url), "StopDBPostProcessor.install");
                assertEquals(1, ph.run("revert", StopDBPostProcessor.class.getName()), ph.output);
                // The url has no database here, so this only shows that a server answers.
                assertEquals("1", sql(url, "SELECT 1"));
                assertEquals(1, ph.run("revert", StartDBPreProcessor.class.getName()), ph.output);
                assertTrue(stopped(url), "StartDBPreProcessor.revert");
            } finally {
                // sql returns error text instead of throwing, so this cleanup cannot hide a
                // failure from the try block.
                sql(url, "SHUTDOWN");
                stopped(url);
            }
        }
    }

    /** Waits (at most a minute) until the server at the url no longer answers. */
    static boolean stopped(String url) throws Exception {
        // At most 120 tries 500 ms apart, about a minute. Any answer but "1", such as a connection
        // error's text, counts as stopped.
        for (int i = 0; i < 120 && sql(url, "SELECT 1").equals("1"); i++) {
            Thread.sleep(500);
        }
        // The check is repeated, so a timeout returns false.
        return !sql(url, "SELECT 1").equals("1");
    }

    /** The first value the statement gives, "" for none, or the exception's text. */
    static String sql(String url, String statement) {
        try (Connection c = DriverManager.getConnection(url, "root", "")) {
            ResultSet rs = c.createStatement().executeQuery(statement);
            return rs.next() ? rs.getString(1) : "";
        } catch (Exception e) {
            return e.toString();
        }
    }
}
