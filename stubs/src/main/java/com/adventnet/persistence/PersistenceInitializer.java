package com.adventnet.persistence;

import com.adventnet.db.adapter.mysql.MySqlDBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's PersistenceInitializer, written for this project from its callers.
 * The settings are the product home's conf/database_params.conf (url, username, password, DBName,
 * StartDBServer). initializeDB, when StartDBServer is true and nothing answers at the url's host and
 * port, starts MariaDB's mariadbd on the product's database folder &lt;server.home&gt;/mysql/data at that
 * port (socket, pid file and error log in &lt;server.home&gt;/mysql/; the server outlives this JVM) and
 * waits until it answers. It then connects and, when the database has no tables, does the product's
 * first start (creates and registers the meta tables of conf/meta-dd.xml and the Persistence tables of
 * conf/data-dictionary.xml, with the Persistence module's row). stopDB ends what is left of a
 * transaction and shuts down the server this JVM started, if any. A module folder's files
 * are conf/&lt;module&gt;/data-dictionary.xml, dynamic-value-handlers.xml and personality-configuration.xml.
 */
public class PersistenceInitializer {

    private static Logger logger = Logger.getLogger(PersistenceInitializer.class.getName());

    private static Properties dbProps = null;

    private static String confDir = null;

    /** The mariadbd this JVM started, if any. */
    private static Process server = null;

    private static Properties settings() {
        if (dbProps == null) {
            String conf = confDir != null ? confDir : System.getProperty("server.conf", System.getProperty("server.home", ".") + "/conf");
            dbProps = new Properties();
            try {
                InputStream in = new FileInputStream(conf + "/database_params.conf");
                try {
                    dbProps.load(in);
                }
                finally {
                    in.close();
                }
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Unable to read " + conf + "/database_params.conf", e);
            }
        }
        return dbProps;
    }

    public static String getConfigurationValue(String name) {
        String value = settings().getProperty(name);
        if (value == null && name.equals("DBName")) {
            return "mysql";
        }
        if (value == null && name.equals("StartDBServer")) {
            return "false";
        }
        return value;
    }

    public static Properties getDefaultDBProps() {
        return (Properties) settings().clone();
    }

    public static void initializeDB(String serverConf) throws Exception {
        confDir = serverConf;
        dbProps = null;
        if (getConfigurationValue("StartDBServer").equalsIgnoreCase("true") && !answers()) {
            startDBServer();
        }
        Connection connection = DataAccess.connection();
        try {
            if (DataAccess.value(connection, "SHOW TABLES") == null) {
                firstStart(connection);
            }
        }
        finally {
            DataAccess.release(connection);
        }
    }

    /** The url's host and port (3306 when it names none). */
    private static InetSocketAddress address() {
        URI uri = URI.create(settings().getProperty("url").substring("jdbc:".length()));
        return new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 3306 : uri.getPort());
    }

    private static boolean answers() {
        try {
            Socket socket = new Socket();
            try {
                socket.connect(address(), 2000);
                return true;
            }
            finally {
                socket.close();
            }
        }
        catch (IOException e) {
            return false;
        }
    }

    private static void startDBServer() throws Exception {
        File dir = new File(System.getProperty("server.home", "."), "mysql").getCanonicalFile();
        File mariadbd = new File("/usr/sbin/mariadbd");
        for (String path : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(path, "mariadbd").canExecute()) {
                mariadbd = new File(path, "mariadbd");
                break;
            }
        }
        List command = new ArrayList(Arrays.asList(mariadbd.getPath(), "--no-defaults", "--datadir=" + new File(dir, "data"),
            "--port=" + address().getPort(), "--socket=" + new File(dir, "mysql.sock"), "--pid-file=" + new File(dir, "mysqld.pid"),
            "--log-error=" + new File(dir, "mysqld.err")));
        if (System.getProperty("user.name").equals("root")) {
            command.add("--user=root");
        }
        logger.log(Level.INFO, "Starting the database server: " + command);
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "mysqld.out"))).start();
        for (int i = 0; !answers(); i++) {
            if (i == 120 || !server.isAlive()) {
                server.destroy();
                throw new Exception("The database server did not start, see " + new File(dir, "mysqld.err"));
            }
            Thread.sleep(500);
        }
    }

    private static void firstStart(Connection connection) throws Exception {
        logger.log(Level.INFO, "Empty database: creating the framework's tables");
        DataDictionary metaDD = DataDictionaryParser.parse(DataDictionary.class.getResource("conf/meta-dd.xml"));
        List metaTables = metaDD.getTableDefinitions();
        for (Iterator it = metaTables.iterator(); it.hasNext();) {
            DataAccess.execute(connection, RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable((TableDefinition) it.next()));
        }
        for (Iterator it = metaTables.iterator(); it.hasNext();) {
            DataAccess.register(connection, metaDD.getName(), (TableDefinition) it.next());
        }
        MetaDataUtil.addDataDictionaryConfiguration(metaDD);
        DataDictionary dd = DataDictionaryParser.parse(DataDictionary.class.getResource("conf/data-dictionary.xml"));
        for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
            DataAccess.createTable(dd.getName(), (TableDefinition) it.next());
        }
        addModule(dd.getName());
    }

    private static void addModule(String moduleName) throws Exception {
        if (DataAccess.value("SELECT `MODULE_ID` FROM `Module` WHERE `MODULENAME` = '" + moduleName + "'") == null) {
            Row module = new Row("Module");
            module.set("MODULEORDER", Integer.valueOf(((Number) DataAccess.value("SELECT COALESCE(MAX(`MODULEORDER`), 0) + 1 FROM `Module`")).intValue()));
            module.set("MODULENAME", moduleName);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(module);
            DataAccess.add(dataObject);
        }
    }

    public static void stopDB() throws Exception {
        DataAccess.getTransactionManager().rollback();
        if (server != null && server.isAlive()) {
            Properties props = settings();
            new MySqlDBInitializer().stopDBServer(new String[] {String.valueOf(address().getPort()), props.getProperty("username"),
                props.getProperty("password", "")});
            server.waitFor(60, TimeUnit.SECONDS);
        }
    }

    /** Creates and registers the tables of the module's data-dictionary.xml, in the file's order, under the DD's name. */
    public static void loadDBSchema(String moduleDir) throws Exception {
        MetaDataAccess.loadDataDictionary(new File(moduleDir, "data-dictionary.xml").toURI().toURL(), true);
    }

    /** Loads the module's data dictionary and adds its Module row, after the modules there are. */
    public static void loadDD(String moduleName, String moduleDir) throws Exception {
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.parse(new File(moduleDir, "data-dictionary.xml").toURI().toURL()));
        addModule(moduleName);
    }

    public static void loadDVHConf(String moduleDir) throws Exception {
        File handlers = new File(moduleDir, "dynamic-value-handlers.xml");
        if (handlers.exists()) {
            new DynamicValueHandlerRepositry().parse(handlers.toURI().toURL());
        }
    }

    public static void loadPersonality(String moduleName, String moduleDir) throws Exception {
        File personalities = new File(moduleDir, "personality-configuration.xml");
        if (personalities.exists()) {
            PersonalityConfigurationUtil.addPersonalities(moduleName, Xml2DoConverter.transform(personalities.toURI().toURL()));
        }
    }
}
