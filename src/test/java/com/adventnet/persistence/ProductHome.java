package com.adventnet.persistence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test harness: a product home in a temporary folder (bin/, conf/, logs/), optionally with its own
 * MariaDB database named in conf/database_params.conf, and a patch folder put on the child's class
 * path (for conf/mappings.xml). run() starts a processor as the installer does: in a child JVM through
 * the host stand-in's main, with the product home as working directory.
 */
public class ProductHome implements AutoCloseable {

    public static final String SERVER_URL = "jdbc:mariadb://localhost:3306/";

    public final File root, home, patch;
    public final String dbName;
    /**
     * Passed as patchversion= and context= on every run; "Patch/SP1/main/..." paths follow these
     * defaults.
     */
    public String patchVersion = "SP1", context = "main";
    /** Extra JVM options for the child, e.g. "-DUpdateOperation=1". */
    public final List<String> options = new ArrayList<>();
    /** The child's working directory when not the product home, e.g. its bin folder with "-Dserver.home=..". */
    public File workDir;
    /** The last run's output (stdout and stderr) and its "error: " line, if any. */
    public String output, error;

    public ProductHome(boolean withDatabase) throws Exception {
        // root holds home, patch and run.out, so deleting root in close removes them all.
        root = Files.createTempDirectory("producthome").toFile();
        home = new File(root, "home");
        patch = new File(root, "patch");
        for (String dir : new String[] {"bin", "conf", "logs"}) {
            new File(home, dir).mkdirs();
        }
        new File(patch, "conf").mkdirs();
        if (withDatabase) {
            // "ph_" plus 16 hex digits of a random UUID (19 characters), so each home gets its own
            // database.
            dbName = "ph_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sql("CREATE DATABASE " + dbName);
            // StartDBServer=false: the child uses the server already running at SERVER_URL.
            write("conf/database_params.conf", "url=" + SERVER_URL + dbName + "\nusername=root\npassword=\n"
                    + "DBName=mysql\nStartDBServer=false\n");
        } else {
            dbName = null;
        }
    }

    /** A connection to this home's database (or to the server when it has none). */
    public Connection connect() throws Exception {
        return DriverManager.getConnection(SERVER_URL + (dbName == null ? "" : dbName), "root", "");
    }

    /**
     * Runs the ';'-separated statements on this home's database; the rows of their results (values as
     * getString gives them), columns joined by ':' and rows by ','.
     */
    public String query(String sql) throws Exception {
        StringJoiner rows = new StringJoiner(",");
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // Split on every ';', so no statement may contain one, not even inside a string
            // literal.
            for (String s : sql.split(";")) {
                // Statements without a result set add nothing, and no rows at all give "".
                for (ResultSet rs = st.execute(s) ? st.getResultSet() : null; rs != null && rs.next();) {
                    StringJoiner row = new StringJoiner(":");
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // A NULL value is added as the text "null", e.g. "Item:1:null".
                        row.add(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows.toString();
    }

    private static void sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER_URL, "root", "")) {
            c.createStatement().execute(statement);
        }
    }

    public File file(String path) {
        return new File(home, path);
    }

    /** Writes a file under the product home. */
    public File write(String path, String text) throws Exception {
        return write(home, path, text);
    }

    /** Writes a file under the patch folder (e.g. conf/mappings.xml). */
    public File writePatch(String path, String text) throws Exception {
        return write(patch, path, text);
    }

    private static File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        // Creates missing parent folders, so deep paths such as Patch/SP1/main/... need no setup.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Runs "UpdateManager operation processorClass patchversion=… context=… keyValues…"; returns its return code. */
    public int run(String operation, String processorClass, String... keyValues) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Dserver.home=."));
        cmd.addAll(options);
        // The patch folder goes last on the class path, so its conf/mappings.xml is a class-path
        // resource for the child.
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path") + File.pathSeparator + patch,
                "com.adventnet.tools.update.installer.UpdateManager", operation, processorClass,
                "patchversion=" + patchVersion, "context=" + context));
        cmd.addAll(Arrays.asList(keyValues));
        File out = new File(root, "run.out");
        // stderr is merged into the same file. Writing to a file, not a pipe, means a chatty child
        // cannot block on full output buffers.
        Process process = new ProcessBuilder(cmd).directory(workDir == null ? home : workDir).redirectErrorStream(true).redirectOutput(out).start();
        // After five minutes the child is killed. Its output then usually lacks a return code, so
        // run throws.
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        output = Files.readString(out.toPath());
        // Only the first "return code:" line counts. A negative code is parsed too.
        Matcher code = Pattern.compile("^return code: (-?\\d+)$", Pattern.MULTILINE).matcher(output);
        Matcher err = Pattern.compile("^error: (.*)$", Pattern.MULTILINE).matcher(output);
        // null when the run printed no "error: " line.
        error = err.find() ? err.group(1) : null;
        if (!code.find()) {
            throw new IllegalStateException("no return code from " + processorClass + ":\n" + output);
        }
        return Integer.parseInt(code.group(1));
    }

    public void close() throws Exception {
        if (dbName != null) {
            sql("DROP DATABASE IF EXISTS " + dbName);
        }
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            // Reverse order deletes files before the folders that hold them; a folder must be
            // empty to be deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
