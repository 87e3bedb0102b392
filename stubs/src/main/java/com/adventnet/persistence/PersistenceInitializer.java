package com.adventnet.persistence;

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
import java.io.InputStream;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's PersistenceInitializer, written for this project from its callers.
 * The settings are the product home's conf/database_params.conf (url, username, password, DBName,
 * StartDBServer). The stand-in starts no database server: initializeDB connects to the one the settings
 * name and, when its database has no tables, does the product's first start (creates and registers the
 * meta tables of conf/meta-dd.xml and the Persistence tables of conf/data-dictionary.xml, with the
 * Persistence module's row); stopDB only ends what is left of a transaction. A module folder's files
 * are conf/&lt;module&gt;/data-dictionary.xml, dynamic-value-handlers.xml and personality-configuration.xml.
 */
public class PersistenceInitializer {

    private static Logger logger = Logger.getLogger(PersistenceInitializer.class.getName());

    private static Properties dbProps = null;

    private static String confDir = null;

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
