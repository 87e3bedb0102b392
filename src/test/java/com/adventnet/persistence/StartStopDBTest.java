package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** J9 on the test's own mariadbd (data folder, port, socket), never the machine's one on 3306. */
class StartStopDBTest {

    @Test
    void startThenStopOwnServer() throws Exception {
        try (ProductHome ph = new ProductHome(false); ServerSocket probe = new ServerSocket(0)) {
            String data = "--datadir=" + ph.root + "/data", socket = ph.root + "/db.sock", url = "jdbc:mariadb://localhost:" + probe.getLocalPort() + "/";
            probe.close();
            ProcessBuilder install = new ProcessBuilder("mariadb-install-db", "--no-defaults", data, "--user=root", "--auth-root-authentication-method=normal");
            assertEquals(0, install.redirectErrorStream(true).redirectOutput(new File(ph.root, "install.log")).start().waitFor());
            Process server = install.command("/usr/sbin/mariadbd", "--no-defaults", data, "--port=" + probe.getLocalPort(), "--socket=" + socket,
                    "--user=root").redirectOutput(new File(ph.root, "server.log")).start();
            try {
                for (int i = 0; !sql(url, "CREATE DATABASE j9").isEmpty(); i++) {
                    assertTrue(i < 120 && server.isAlive(), "no start");
                    Thread.sleep(500);
                }
                String conf = "url=" + url + "j9\nusername=root\npassword=\nDBName=mysql\nStartDBServer=";
                ph.write("conf/database_params.conf", conf + "true");
                assertEquals(1, ph.run("install", StartDBPreProcessor.class.getName()), ph.output);
                assertEquals("Persistence", sql(url + "j9", "SELECT MODULENAME FROM Module"));

                ph.write("conf/database_params.conf", conf + "false");
                assertEquals(1, ph.run("install", StopDBPostProcessor.class.getName()), ph.output);
                assertEquals("1", sql(url, "SELECT 1"), "StartDBServer=false");

                ph.write("conf/database_params.conf", conf + "true");
                ph.options.add("-Dmysql.socket=" + socket);
                assertEquals(1, ph.run("install", StopDBPostProcessor.class.getName()), ph.output);
                assertTrue(server.waitFor(60, TimeUnit.SECONDS), "not stopped");
            } finally {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
        }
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
