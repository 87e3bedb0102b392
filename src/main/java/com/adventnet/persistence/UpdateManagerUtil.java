/*
 * Prepares and drives a patch install or revert against the persistence layer. It loads migration
 * mappings from conf/mappings.xml into static maps keyed by configuration name, and creates the
 * updator and listener classes those mappings name. It also resolves server paths, sets up logging
 * and starts the database with its data dictionaries, then offers lookups, file moves, data
 * backfill and copy helpers, backup checks and database shutdown. State is shared through the
 * static maps and through system properties such as UpdateOperation, STARTING_TO_PROCESS,
 * server.home, server.dir, server.conf and backUpDir. initializeForInstall and initializeForRevert
 * fix the call order: set UpdateOperation, run init, load the mappings, check the port, then run
 * initializeMicKey. Most other methods read state that this sequence sets up.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mysql.MySqlDBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.VersionProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 * Every member is static and the constructor is private, so the class is never instantiated. Its
 * state lives in the static fields below and in JVM-wide system properties.
 */
public class UpdateManagerUtil {
  
  /**
   * These values are written as decimal strings into the UpdateOperation system property. Other
   * methods compare that property with String.valueOf of these constants to decide between the
   * install path and the revert path.
   */
  public static final int INSTALL = 1;
  public static final int REVERT = 2;
  
  /**
   * Install phase numbers, recorded through setProcessorState into the STARTING_TO_PROCESS system
   * property. They are read back as plain integers by getProcessorState.
   */
  public static final int INSTALL_STARTED = 1;
  public static final int INSTALL_INIT = 2;
  public static final int INSTALL_INIT_LOGS = 3;
  public static final int INSTALL_INITIALIZE_MICKEY = 4;
  public static final int INSTALL_UPDATE_META_DD = 5;
  public static final int INSTALL_PERS_XML_GENERATION = 6;
  public static final int INSTALL_UPDATE_DD = 7;
  public static final int INSTALL_UPDATE_DVH = 8;
  public static final int INSTALL_UPDATE_PERS_XMLS = 9;
  public static final int INSTALL_UPDATE_DOXMLS = 10;
  public static final int INSTALL_COMPLETED = 11;
  public static final int INSTALL_STOPDB = 12;
  
  /**
   * Revert phase numbers, stored through the same STARTING_TO_PROCESS property as the install
   * phases.
   */
  public static final int REVERT_STARTED = 12;
  public static final int REVERT_INIT = 13;
  public static final int REVERT_INIT_LOGS = 14;
  public static final int REVERT_INITIALIZE_MICKEY = 15;
  public static final int REVERT_UPDATE_META_DD = 16;
  public static final int REVERT_UPDATE_DD = 17;
  public static final int REVERT_UPDATE_DVH = 18;
  public static final int REVERT_UPDATE_PERS_XMLS = 19;
  public static final int REVERT_UPDATE_DOXMLS = 20;
  public static final int REVERT_COMPLETED = 21;

  /**
   * Cache of every Module row. It is assigned only in getAllModuleDO, on the first call, and is
   * reused afterwards.
   */
  private static DataObject moduleDO = null;
  /**
   * The confNameVs* maps are keyed by configuration name. They stay null until
   * loadMigrationMappings creates them, so any getter called before that throws
   * NullPointerException.
   */
  private static HashMap confNameVsType = null;
  private static HashMap confNameVsList = null;
  private static HashMap confNameVsClass = null;
  private static HashMap confNameVsPreClass = null;
  private static HashMap confNameVsPostClass = null;
  private static HashMap confNameVsListenerClass = null;
  /**
   * Per-file settings copied from the parser. getAction and getPreference cast these values to
   * Integer and getPopulator casts to String, so the parser must supply those types.
   */
  private static HashMap fileVsAction = null;
  private static HashMap fileVsPreference = null;
  private static HashMap fileVsPopulator = null;
  private static HashMap ddFileVsModuleName = null;
  /**
   * Configuration names in parser order. The process* methods walk this list, and move(from, to)
   * walks it forward for install and backward otherwise.
   */
  private static List confNames = null;
  /**
   * Holds a DDUpdator for "dd" configurations and an XmlUpdator for "do-xml" and "pers-xml"
   * configurations, all created reflectively.
   */
  private static HashMap confNameVsUpdator = null;
  /**
   * Only "dd" configurations put entries in the pre- and post-change maps. An entry may be null
   * when no class was named.
   */
  private static HashMap confNameVsPreChange = null;
  private static HashMap confNameVsPostChange = null;
  private static HashMap confNameVsXmlUpdator = null;
  /**
   * Values are PrePostDDChange for "dd" entries and PrePostDOXMLChange for the XML types. The
   * casting getters must therefore be called with a name of the matching type.
   */
  private static HashMap confNameVsListener = null;
  
  
  
  private static Logger logger = Logger.getLogger(UpdateManagerUtil.class.getName());
  /**
   * Set only after a complete, successful loadMigrationMappings. A second load in the same JVM is
   * then refused.
   */
  private static boolean isConfigurationsLoaded = false;
  
  /**
   * Starts empty and is replaced by initializeMicKey only when conf/updatemanager.properties is
   * found on the classpath.
   */
  private static Properties UpdateManagerProps = new Properties();
  
  private UpdateManagerUtil(){
  }

  /**
   * Loads the migration mappings from the specified InputStream and creates
   * the updators and change listeners named in them.
   * @param in
   * @throws Exception
   */
  public static void loadMigrationMappings(InputStream in) throws Exception
  {
    // The guard tests the flag, and the flag is set only after every step succeeds. A failed load
    // can therefore be retried, and the maps created on the first attempt are kept and merged
    // into.
    if(isConfigurationsLoaded) {
      throw new RuntimeException("Migration Configurations already loaded.");
    }
    try
    {
      MigrationConfigParser parser = new MigrationConfigParser(in);
      // All maps are created together, so a null confNameVsType means none of them exist yet.
      if(confNameVsType == null) {  
        confNameVsType = new HashMap();
        confNameVsClass = new HashMap();
        confNameVsPreClass = new HashMap();
        confNameVsPostClass = new HashMap();
        confNameVsListenerClass = new HashMap();
        confNameVsList = new HashMap();
        confNameVsUpdator = new HashMap();
        confNameVsPostChange = new HashMap();
        confNameVsPreChange = new HashMap();
        confNames = new ArrayList();
        fileVsAction = new HashMap();
        fileVsPreference = new HashMap();
        confNameVsXmlUpdator = new HashMap();
        ddFileVsModuleName = new HashMap();
        fileVsPopulator = new HashMap();
        confNameVsListener = new HashMap();
      }
      // putAll merges the parser's entries into any existing ones, and a repeated key takes the
      // newer value. confNameVsListener is not filled here; the process* methods build it from the
      // class names.
      confNameVsType.putAll(parser.getConfNameVsType());
      confNameVsList.putAll(parser.getConfNameVsList());
      confNameVsPostClass.putAll(parser.getConfNameVsPostClass());
      confNameVsPreClass.putAll(parser.getConfNameVsPreClass());
      confNameVsListenerClass.putAll(parser.getConfNameVsListener());
      confNameVsClass.putAll(parser.getConfNameVsClass());
      confNames.addAll(parser.getConfigurationNames());
      fileVsAction.putAll(parser.getFileVsAction());
      fileVsPreference.putAll(parser.getFileVsPreference());
      ddFileVsModuleName.putAll(parser.getDDFileVsModuleName());
      fileVsPopulator.putAll(parser.getFileVsPopulator());
      
      logger.log(Level.INFO,"fileVsAction :: "+fileVsAction);
      logger.log(Level.INFO,"fileVsPreference :: "+fileVsPreference);
      logger.log(Level.INFO,"fileVsPopulator :: "+fileVsPopulator);
      logger.log(Level.INFO,"confNameVsListener :: "+confNameVsListenerClass);
      logger.log(Level.INFO,"parser.getDDFileVsModuleName() :: "+parser.getDDFileVsModuleName());
      logger.log(Level.INFO,"parser :: "+parser);
      
      
      /*
       * Parsed all the confNameVsClass mappings, for each of the confName
       * create the updators and change listeners of the classes it names.
       */
      processDDConfigurations();
      processDOXMLConfigurations();
      processPersonalityConfiguration();
      processNonDOXMLConfigurations();
    }
    catch(Exception e)
    {
      // The trace is printed and the same exception is rethrown, so callers still see the failure.
      e.printStackTrace();
      throw e;
    }
    isConfigurationsLoaded = true;
  }
  
  /**
   * For each "dd" configuration, creates the updator, the optional pre/post change hooks and the
   * optional listener through the context class loader. It then passes the configuration's list of
   * strings to the updator through addDDURL. Every name in confNames must have a type entry, or
   * the equals call throws NullPointerException.
   */
  private static void processDDConfigurations() throws Exception
  {
    Iterator iterator = confNames.iterator();
    DDUpdator ddUpdator = null;
    PrePostDDChange preChange = null;
    PrePostDDChange postChange = null;
    PrePostDDChange listener = null;
    while(iterator.hasNext()){
      String confName = (String)iterator.next();
      if(confNameVsType.get(confName).equals("dd")){
        // These are reset on every iteration so that a configuration naming no hook stores null
        // instead of the previous configuration's instance.
        preChange = null;
        postChange = null;
        listener = null;
        String ddupdatorname = (String)confNameVsClass.get(confName);
        String prechangename = (String)confNameVsPreClass.get(confName);
        String postchangename = (String)confNameVsPostClass.get(confName);  
        
        // newInstance needs an accessible no-argument constructor. The cast throws
        // ClassCastException if the named class is not a DDUpdator.
        ddUpdator = (DDUpdator) Thread.currentThread().getContextClassLoader().loadClass(ddupdatorname).newInstance();
        // A null or empty class name means no hook, and a null value is stored for that
        // configuration.
        if(prechangename != null && !prechangename.equals("")){
          
          preChange = (PrePostDDChange) Thread.currentThread().getContextClassLoader().loadClass(prechangename).newInstance();
         
        }
        if(postchangename != null && !postchangename.equals("")){
          
          postChange = (PrePostDDChange) Thread.currentThread().getContextClassLoader().loadClass(postchangename).newInstance();
          
        }
        confNameVsUpdator.put(confName,ddUpdator);
        confNameVsPreChange.put(confName,preChange);
        confNameVsPostChange.put(confName,postChange);

        String listenerClass = (String)confNameVsListenerClass.get(confName);
        if(listenerClass != null && !listenerClass.equals("")){
         
          listener = (PrePostDDChange)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
        
        }
        confNameVsListener.put(confName,listener);
        // A "dd" configuration must have a list entry, or the iterator call throws
        // NullPointerException. The strings are added in list order.
        List ddStrings = (List)confNameVsList.get(confName);
        Iterator ddIterator = ddStrings.iterator();
        while(ddIterator.hasNext()){
          ddUpdator.addDDURL((String)ddIterator.next());
        }
        // The listener may be null when no listener class was configured.
        ddUpdator.setDDChangeListener(listener);
      }
    }
  }
  
    /**
     * Same steps as processDOXMLConfigurations, but for "pers-xml" configurations. The XmlUpdator
     * is only created and stored, and no file list is passed to it here.
     */
    public static void processPersonalityConfiguration() throws Exception
    {
    Iterator iterator = confNames.iterator();
    XmlUpdator xmlUpdator = null;
    while(iterator.hasNext())
      {
      String confName = (String)iterator.next();
      if(confNameVsType.get(confName).equals("pers-xml"))
        {
        String xmlupdatorname = (String)confNameVsClass.get(confName);
        xmlUpdator = (XmlUpdator)Thread.currentThread().getContextClassLoader().loadClass(xmlupdatorname).newInstance();
        confNameVsUpdator.put(confName,xmlUpdator);
        String listenerClass = (String)confNameVsListenerClass.get(confName);
        PrePostDOXMLChange listener = null;
        if(listenerClass != null && !listenerClass.equals("")){
         
          listener = (PrePostDOXMLChange)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
        
        }
        confNameVsListener.put(confName,listener);
      }
    }
  }
  /**
   * For each "do-xml" configuration, creates the XmlUpdator and the optional PrePostDOXMLChange
   * listener by class name. A null or empty listener name stores null.
   */
  public static void processDOXMLConfigurations() throws Exception
  {
    Iterator iterator = confNames.iterator();
    XmlUpdator xmlUpdator = null;
    while(iterator.hasNext())
    {
      String confName = (String)iterator.next();
      if(confNameVsType.get(confName).equals("do-xml"))
      {
        String xmlupdatorname = (String)confNameVsClass.get(confName);
        xmlUpdator = (XmlUpdator)Thread.currentThread().getContextClassLoader().loadClass(xmlupdatorname).newInstance();
        confNameVsUpdator.put(confName,xmlUpdator);
        String listenerClass = (String)confNameVsListenerClass.get(confName);
        PrePostDOXMLChange listener = null;
        if(listenerClass != null && !listenerClass.equals("")){
         
          listener = (PrePostDOXMLChange)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
        
        }
        confNameVsListener.put(confName,listener);
      }
    }
  }
  
  public static void processNonDOXMLConfigurations() throws Exception 
  {
  }
  
  /**
   * Returns Object because the stored value is a DDUpdator or an XmlUpdator depending on the
   * configuration's type. The caller casts it according to getConfigurationType.
   */
  public static Object getUpdator(String confName)
  {
    return confNameVsUpdator.get(confName);
  }
  
  /**
   * The cast throws ClassCastException for a "dd" configuration whose listener is a non-null
   * PrePostDDChange.
   */
  public static PrePostDOXMLChange getDOXMLChangeListener(String confName)
  {
    return (PrePostDOXMLChange)confNameVsListener.get(confName);
  }
  
  public static PrePostDDChange getPreDDChangeListener(String confName)
  {
    return (PrePostDDChange)confNameVsPreChange.get(confName);
  }

  public static PrePostDDChange getPostDDChangeListener(String confName)
  {
    return (PrePostDDChange)confNameVsPostChange.get(confName);
  }
  
  /**
   * Collects the five class-name settings of one configuration under fixed keys, skipping any that
   * are absent. For example, a configuration with type "dd", class X and no hooks gives {type=dd,
   * class=X}.
   */
  public static Properties getConfigurationProps(String confName)
  {
    Properties props = new Properties();
    String[] keys = {"type", "class", "pre-class", "post-class", "listener"};
    // This array lines up index by index with keys, so both arrays must keep the same order.
    HashMap[] maps = {confNameVsType, confNameVsClass, confNameVsPreClass, confNameVsPostClass, confNameVsListenerClass};
    for(int i = 0; i < keys.length; i++) {
      if(maps[i].get(confName) != null) {
        props.setProperty(keys[i], (String)maps[i].get(confName));
      }
    }
    return props;
  }
  
  /**
   * Returns a read-only view. If the name has no list, unmodifiableList receives null and throws
   * NullPointerException.
   */
  public static List getConfigurationList(String confName) {
    return Collections.unmodifiableList((List)confNameVsList.get(confName));
  }

  public static String getConfigurationType(String confName) {
    return (String)confNameVsType.get(confName);
  }

  /**
   * Returns the shared list itself, not a copy, so changes made by a caller change the loaded
   * configuration.
   */
  public static List getConfigurationNames() {
    return confNames;
  }
  
  /**
   * Auto-unboxing throws NullPointerException for a file name that has no action.
   */
  public static int getAction( String fileName)
  {
     return (Integer) fileVsAction.get(fileName);
  }
  
  public static int getPreference( String fileName)
  {
     return  (Integer) fileVsPreference.get(fileName);
  }
  
  public static String getPopulator(String fileName)
  {
     return (String) fileVsPopulator.get(fileName);
  }
  
  
  public static String getModuleName(String ddFileName)
  {
    return (String) ddFileVsModuleName.get(ddFileName);
  }

  /**
   * Loads every Module row on first use and returns that same cached DataObject afterwards. Later
   * changes to the Module table are not reflected.
   */
  public static DataObject getAllModuleDO() throws Exception
  {
    if(moduleDO == null)
    {
      moduleDO = DataAccess.get("Module",(Criteria)null);
    }
    return moduleDO;
  }

    /**
     * Fills one DynamicValueHandlerRepositry, first from the bundled
     * conf/dynamic-value-handlers.xml next to DataDictionary, then from each module's
     * server.home/conf/<module>/dynamic-value-handlers.xml that exists. Modules are taken in row
     * order.
     */
    public static void loadAllDVH() throws Exception{
      DynamicValueHandlerRepositry dvhrep  = new DynamicValueHandlerRepositry();
      URL base = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");
      dvhrep.parse(base);
      Iterator moduleItr = getAllModuleDO().getRows("Module");
      Row moduleRow = null;
      while(moduleItr.hasNext()){
        moduleRow = (Row) moduleItr.next();
        // The module name is read from column index 3 of the Module row.
        String moduleName = (String) moduleRow.get(3);
        File f = new File(System.getProperty("server.home") + "/conf/" + moduleName + "/dynamic-value-handlers.xml");
        if(f.exists()){
          URL dvhurl  = f.toURL();
          dvhrep.parse(dvhurl);
        }
      }
    }

  public static void processAllDOXMLs() throws Exception{
  }
     
     
  /**
   * Fills a unique-value-generation column in every existing row of a table. Each row gets a
   * UniqueValueHolder that carries the column's generator name and the table name, and all rows
   * are written in one DataAccess.update. The column must have a UniqueValueGeneration, or
   * uvg.getGeneratorName throws NullPointerException as soon as a row exists.
   */
  public static void generateValuesForNewUVGColumn( String tableName, String columnName) throws Exception
  {
    DataObject dataObject = DataAccess.get(tableName,(Criteria)null);
    Iterator iterator = dataObject.getRows(tableName);
    logger.log(Level.INFO,"generateValuesForNewUVGColumn :: dataObject :: "+dataObject);
    boolean updated = false;
    UniqueValueGeneration uvg = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getUniqueValueGeneration();
    while( iterator.hasNext())
    {
      Row row = (Row) iterator.next();

      UniqueValueHolder uvh = new UniqueValueHolder();
      uvh.setGeneratorName(uvg.getGeneratorName());
      uvh.setTableName(tableName);
      row.set(columnName, uvh);
      dataObject.updateRow(row);
      updated = true;
    }//end of while
    // An empty table leaves updated false, so no update is issued.
    if(updated)
    {
      logger.log(Level.INFO,"generateValuesForNewUVGColumn :: dataObject :: "+dataObject);
      DataAccess.update(dataObject);
    }
  }
  
  
  /**
   * Backfills a new column by lookup in another table, with both tables loaded fully into memory.
   * For each row, it finds the fetch-table row whose idxColNameInFetchTable equals this row's
   * idxColNameInNewTable and copies fetchColumnName into newColumnName. For example, with A.B_ID=5
   * the row gets the NAME of the B row whose ID is 5.
   */
  public static void updateNewlyAddedColValues( String tableName, String newColumnName, String idxColNameInNewTable, String fetchTableName, String idxColNameInFetchTable, String fetchColumnName) throws Exception
  {
    DataObject d = DataAccess.get(fetchTableName,(Criteria)null);
    DataObject dataObject = DataAccess.get(tableName,(Criteria)null);
    Iterator iterator = dataObject.getRows(tableName);
    logger.log(Level.INFO,"updateNewlyAddedColValues :: before iteration :: "+dataObject);
    boolean updated = false;
    while( iterator.hasNext())
    {
      Row row = (Row) iterator.next();
      Criteria c = new Criteria( new Column(fetchTableName, idxColNameInFetchTable ), row.get(idxColNameInNewTable), Criteria.EQUAL);
      Row r = d.getRow(fetchTableName,c);
      // When no fetch-table row matches, the new column is set to null rather than left untouched.
      row.set(newColumnName, r==null? null : r.get(fetchColumnName) );
      updated = true;
      dataObject.updateRow(row);
    }
    if(updated)
    {
      logger.log(Level.INFO,"updateNewlyAddedColValues :: dataObject :: "+dataObject);
      DataAccess.update(dataObject);
    }
  }
  
  /**
   * Records the INIT_LOGS phase and configures java.util.logging once per JVM. It then redirects
   * System.out and System.err into loggers.
   */
  public static void initLog(String homeDir, Properties properties) throws Exception
  {
    // UpdateOperation defaults to INSTALL here, so an unset property counts as install.
    if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT))) {
      setProcessorState(UpdateManagerUtil.REVERT_INIT_LOGS);
    }
    else {
      setProcessorState(UpdateManagerUtil.INSTALL_INIT_LOGS);
    }

    // Logging is configured only when log.enabled is absent or exactly "false". The finally block
    // sets it to "true", so later calls skip this block even if it failed.
    if(System.getProperty("log.enabled","false").equals("false")) {
      new File(homeDir+"/logs").mkdirs();
      
      // An explicit umlog.file wins. Otherwise, with patchversion v, the file is
      // <home>/logs/v-updatemanagerlog.txt, and without patchversion it is
      // <home>/logs/updatemanagerlog.txt.
      String logFile = System.getProperty("umlog.file");
      if(logFile == null)
      {
        String patchVersion = properties.getProperty("patchversion");
        if(patchVersion != null) {
          patchVersion = patchVersion +"-";
        }else {
          patchVersion = "";
        }
        logFile = homeDir+"/logs/"+patchVersion+"updatemanagerlog.txt";
      }
      Properties props = new Properties();
      props.setProperty("handlers","java.util.logging.FileHandler");
      props.setProperty(".level","INFO");
      props.setProperty("java.util.logging.FileHandler.pattern",logFile);
      // FileHandler rotates at 10000000 bytes across at most 20 files.
      props.setProperty("java.util.logging.FileHandler.limit","10000000");
      props.setProperty("java.util.logging.FileHandler.count","20");
      props.setProperty("java.util.logging.FileHandler.formatter","java.util.logging.SimpleFormatter");
      FileOutputStream fos = null;
      InputStream in = null;
      try {
        // The settings are stored to upmgrlog.props and read back, because
        // LogManager.readConfiguration takes an InputStream. Reading it back resets the
        // configuration of every logger in the JVM.
        fos = new FileOutputStream (homeDir + "/logs/upmgrlog.props");
        props.store (fos, "Logger for UpdateManager");
        in = new FileInputStream(homeDir + "/logs/upmgrlog.props");
        LogManager.getLogManager().readConfiguration (in);
        logger.log(Level.INFO, "\n\n");
      }
      finally
      {
        if (in != null) {
          in.close ();
        }
        if (fos != null) {
          fos.close ();
        }
        System.setProperty("log.enabled", "true");
      }
    }
    // The redirection happens on every call, even when logging was already configured. Console
    // output then becomes INFO records of the SYSOUT and SYSERR loggers.
    System.setOut(new DummyLogger(true));
    System.setErr(new DummyLogger(false));
  }
  
  
  /**
   * Loads all data dictionaries; the loadAllDDs flag is passed as true.
   */
  public static boolean initializeMicKey() throws Exception
  {
    return initializeMicKey(true);
  }

  /**
   * Please take care that while calling this function with loadAllDDs = false
   * , you have loaded all the configurations of all modules. After calling this function,
   * create a request to load all the configuration that you got to load from this function call /n
   * You may want to call MetaDataUtil.updateCache(SchemaBrowserUtil.getSBDO());
   * @param loadAllDDs
   * @return false if the database has no Module rows, true otherwise
   * @throws Exception
   */
  static boolean initializeMicKey(boolean loadAllDDs) throws Exception
  {
    DataDictionary metaDD;
    // No default is given, so UpdateOperation must already be set or this throws
    // NullPointerException. initializeForInstall and initializeForRevert set it first.
    if(System.getProperty("UpdateOperation").equals(String.valueOf(REVERT)))
    {
      setProcessorState(UpdateManagerUtil.REVERT_INITIALIZE_MICKEY);
    }
    else{
      setProcessorState(UpdateManagerUtil.INSTALL_INITIALIZE_MICKEY);
    }
    
    // The database is started before the Module check. On a false return it is left running, and
    // initializeForInstall and initializeForRevert stop it.
    PersistenceInitializer.initializeDB(System.getProperty("server.conf"));

    // isDBHasTables returns false both for an empty Module table and for a failed query.
    if(!isDBHasTables("Module"))
    {
      return false;
    }

    
    try {
      
      URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
      metaDD = MetaDataAccess.loadDataDictionary(metaDDURL,false);
      logger.log(Level.INFO,"metaDD :: "+metaDD);
      if(metaDD != null)
      {
        logger.log(Level.INFO, "Loaded the meta-dd of persistence from jar");
      }
      // SchemaBrowserUtil must be initialised and marked ready before loadAllDDs, because
      // loadAllDDs reads every data dictionary through it.
      if(loadAllDDs) {
        SchemaBrowserUtil.init();
        SchemaBrowserUtil.setReady(true);
        loadAllDDs();
        try
        {
          MetaDataUtil.updateCache(SchemaBrowserUtil.getSBDO());
        }
        catch(java.lang.NoSuchMethodError e)
        {
          ;
        }
        
        PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence",null);
        logger.log(Level.INFO,"Loaded the personality-configurations");
        SchemaBrowserUtil.setReady(true);
        Operation.setOperationHandler("OperationHandler");
      }
      // The file is optional. When it is absent, getProperties keeps returning the earlier,
      // possibly empty, Properties object.
      InputStream inputStream = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/updatemanager.properties");
      if(inputStream != null)
      {
        UpdateManagerProps = new Properties();
        UpdateManagerProps.load(inputStream);
        inputStream.close();
      }

      return true;
    }
    catch (Exception e) {
      stopDB();
      throw e;
    }
  }
  
  /**
   * Registers the Persistence data dictionary, then registers each other module's dictionary that
   * MetaDataUtil does not yet hold. Modules come from SB_Applications joined to Module on
   * APPL_NAME = MODULENAME, excluding MetaPersistence and Persistence, and they are processed in
   * MODULEORDER sequence.
   */
  public static void loadAllDDs() throws Exception {
    DataDictionary dd = SchemaBrowserUtil.getDataDictionary("Persistence");
    MetaDataUtil.addDataDictionaryConfiguration(dd);
    SelectQuery sq = new SelectQueryImpl (new Table ("SB_Applications"));
    sq.addJoin(new Join("SB_Applications", "Module",new String[]{"APPL_NAME"},new String[]{"MODULENAME"}, 1));
	sq.addSelectColumn(new Column (null, "*"));
	sq.addSortColumn(new SortColumn(new Column("Module", "MODULEORDER"),true));
    sq.setCriteria (new Criteria (
        new Column ("SB_Applications", "APPL_NAME"), new String[] {"MetaPersistence","Persistence"}, Criteria.NOT_IN));
    DataObject sbDO = DataAccess.get(sq);
    Iterator iterator = sbDO.getRows("SB_Applications");
    while (iterator.hasNext()) {
      Row row = (Row) iterator.next();
      String moduleName = (String) row.get("APPL_NAME");
      DataDictionary ddFromMetaData = MetaDataUtil.getDataDictionary(moduleName);
      // Modules already known to MetaDataUtil are skipped, so the method can be called again
      // without adding a dictionary twice.
      if(ddFromMetaData == null){
        logger.log(Level.INFO, "loadAllDDs :: Loading the module :: " + moduleName );
    	dd = SchemaBrowserUtil.getDataDictionary(moduleName);
        logger.log(Level.INFO, "DataDictionary being added to moduleName {0} is {1}", new Object[]{moduleName,dd});
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        logger.log(Level.INFO, "DataDictionary for the module :: [{0}] has been loaded sucessfully.", moduleName);
      }
    }
  }

  /**
   * Records the INIT phase, then fixes the server path properties that later steps read, then
   * calls initLog. For example, with server.home "." and a working directory /opt/app, server.dir
   * becomes /opt/app and server.conf becomes /opt/app/conf.
   */
  public static void init(Properties properties) throws Exception 
  {
    if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT)))
    {
      setProcessorState(UpdateManagerUtil.REVERT_INIT);
    }
    else {
      setProcessorState(UpdateManagerUtil.INSTALL_INIT);
    }
    
    if(System.getProperty("server.home") == null)
    {
      System.setProperty("server.home",".");
    }
    // The regex "\\\\" matches one backslash, so Windows paths get forward slashes in server.dir.
    System.setProperty("server.dir", (new File(System.getProperty("server.home"))).getCanonicalPath().replaceAll("\\\\","/"));
    System.setProperty("server.conf", (new File(System.getProperty("server.dir") + "/conf/")).getAbsolutePath());

    initLog(System.getProperty("server.dir"), properties);
    
    logger.log(Level.INFO,"server.home"+System.getProperty("server.home"));
    logger.log(Level.INFO,"server.dir"+System.getProperty("server.dir"));
    logger.log(Level.INFO,"server.conf"+System.getProperty("server.conf"));
  }

  /**
   * A system property makes the phase visible to any code in the same JVM without a reference to
   * this class.
   */
  public static void setProcessorState(int state){
    System.setProperty ("STARTING_TO_PROCESS", ""+state);
  }
  
  /**
   * The state will be any of the constants UpdateManagerUtil.INSTALL_STARTED or
   * UpdateManagerUtil.REVERT_STARTED, etc., or -1 if no state has been set.
   * @return
   */
  public static int getProcessorState(){
    String s=System.getProperty("STARTING_TO_PROCESS");
    // parseInt throws NumberFormatException if something other than setProcessorState wrote a
    // non-numeric value.
    return (s==null) ? -1 : Integer.parseInt(s);
  }  
 /**
  * The backup folder is relative to the working directory: Patch/<patchversion>/<context>. If it
  * holds lib/AdvPersistence.jar, the data-dictionary.xml entry is extracted into server.dir and
  * then written into the live jar under server.dir/lib.
  */
 public static void revertPersistenceDDXMLs(Properties properties) throws Exception
  {
    String backUpDir = "Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context");
    System.setProperty("backUpDir",backUpDir);
    if((new File(backUpDir+"/lib/AdvPersistence.jar")).exists()){
      logger.log(Level.INFO,backUpDir+"/lib/AdvPersistence.jar");
      JarExtract.extract(System.getProperty("server.dir")+"/",backUpDir+"/lib/AdvPersistence.jar","com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
      JarUpdate.update(System.getProperty("server.dir")+"/lib/AdvPersistence.jar","com/adventnet/db/persistence/metadata/conf/data-dictionary.xml" );
    }
  }
  /**
   * Writes a backup XML only when at least one loaded configuration has type "pers-xml". The
   * backup contains the DominantTableConfig, PersonalityConfiguration and ConstituentTable rows,
   * written to server.dir/backUpDir/backup/fileName.
   */
  public static void generatePersonalityConfBackUpFile(String backUpDir,String fileName) throws Exception{
    List cNames = getConfigurationNames();
    Iterator iterator = cNames.iterator();
    boolean pers_conf_changed = false;
    while(iterator.hasNext()){
      String cName = (String)iterator.next();
      if(getConfigurationType(cName).equals("pers-xml") ){
        pers_conf_changed = true;
        break;
      }
    }
    if(pers_conf_changed){
      List list = new ArrayList();
      list.add("DominantTableConfig");
      list.add("PersonalityConfiguration");
      list.add("ConstituentTable");
      DataObject personalityDO = DataAccess.get(list,(Criteria)null);
      // mkdir creates only the last level, so backUpDir itself must already exist.
      new File(backUpDir+"/backup").mkdir();
      Do2XmlConverter.transform(personalityDO,System.getProperty("server.dir")+"/"+backUpDir+"/backup/"+fileName,true);
    }
   
  }
  /**
   * Loads a module's schema, data dictionary, DVH conf and personality from
   * server.dir/conf/<module>, in that order, inside one transaction. Any failure rolls back all
   * four steps and rethrows.
   */
  public static void addModuleWithoutConfFiles(String moduleName) throws Exception{
      try {
        String confFileDir = (new File(System.getProperty("server.dir") + "/conf/" + moduleName)).getCanonicalPath();
        DataAccess.getTransactionManager().begin();
        PersistenceInitializer.loadDBSchema(confFileDir);
        PersistenceInitializer.loadDD(moduleName,confFileDir);
        PersistenceInitializer.loadDVHConf(confFileDir);
        PersistenceInitializer.loadPersonality(moduleName,confFileDir);
        DataAccess.getTransactionManager().commit();
      }
      catch (Exception e) {
        DataAccess.getTransactionManager().rollback();
        throw e;
      }
  }
  
  /**
   * Moves the files listed for a "move" configuration from one base directory to another, keeping
   * relative paths. For example, lib/a.jar goes from X/lib/a.jar to Y/lib/a.jar. An unknown
   * configuration name has a null type and throws NullPointerException.
   */
  public static void move(String confName, String from, String to  ) throws Exception
  {
    String type = getConfigurationType(confName);
    if(type.equals("move"))
    {
      List list_of_files = getConfigurationList(confName);
      Iterator fileIterator = list_of_files.iterator();
      // Every source file is checked first, so a missing file aborts before anything is moved.
      while(fileIterator.hasNext())
      {
        String fileName = (String)fileIterator.next();
        File file = new File(from+"/"+fileName);
        if(!file.exists()){
          throw new FileNotFoundException(file.toString());
        }
      }
      fileIterator = list_of_files.iterator();
      while(fileIterator.hasNext())
      {
        String fileName = (String)fileIterator.next();
        logger.log(Level.INFO,"Processing the file :: "+fileName);
        File file = new File(from +"/"+ fileName);
        logger.log(Level.INFO,"file :: "+file); 
        File dir = new File(to+"/"+fileName).getParentFile();
        logger.log(Level.INFO,"dir :: "+dir);
        // Target parent directories are created as needed.
        dir.mkdirs();
        boolean success = file.renameTo(new File(dir, file.getName()));
        // A failed rename throws IOException. Files moved earlier in this loop stay where they
        // were moved.
        if(!success){
          logger.log(Level.INFO,"File is not Moved Properly fileName :: "+fileName) ; 
          throw new IOException("File is not Moved Properly fileName :: "+fileName);
        }
        else { 
          logger.log(Level.INFO,"File :: ["+fileName+"] moved sucessfully to old directory.");
        }
        
      }
    }
    else{
      logger.log(Level.INFO,"No files in pre-migrate tag.");
    }
  }
  
  
  /**
   * Install processes configurations in list order. Any other UpdateOperation value processes them
   * in reverse, so a revert undoes moves last-to-first. UpdateOperation must be set, or equals
   * throws NullPointerException.
   */
  public static void move(String from, String to ) throws Exception
  {
    List confNames = getConfigurationNames();
    if(System.getProperty("UpdateOperation").equals(String.valueOf(INSTALL)))
    {
      logger.log(Level.INFO, "Installation Started ...");
      if(confNames != null) {
        Iterator iterator = confNames.iterator();
        while(iterator.hasNext())
        {
          String confName = (String)iterator.next();
          move(confName,from,to);
        }
      }     
    }
    else{
      logger.log( Level.INFO, "UnInstallation Started ..." );
      if( confNames != null ) {
        ListIterator iterator = confNames.listIterator(confNames.size());
        while(iterator.hasPrevious())
        {
          String confName = (String)iterator.previous();
          move(confName,from,to);
        }//end of while
      }
    }
  }
  
  /**
   * Returns true only when the file existed and is gone afterwards. It returns false when the file
   * was missing or File.delete could not remove it, for example a non-empty directory.
   */
  public static boolean delete(String fileName) throws Exception
  {
    File file = new File(fileName);
    if(!file.exists()){
      return false;
    }
    file.delete();
    if(!file.exists()){
      return true;
    }
    return false;
  }
  
  /**
   * The jar is opened, the entry looked up, and the jar closed before the result is returned. A
   * missing or unreadable jar throws IOException instead of returning false.
   */
  public static boolean isExistsInJar(String jarNameWithFullPath,String entryNameWithPackage) throws Exception
  {
    JarFile jar = new JarFile(jarNameWithFullPath);
    if(jar == null )
    {
      return false;
    }
    JarEntry entry = jar.getJarEntry(entryNameWithPackage);
    jar.close();
    if(entry == null )
    {
      return false;
    }
    return true;
  }
  
  /**
   * Same lookup as isExistsInJar, but through ZipFile and getEntry.
   */
  public static boolean isExistsInZip(String zipNameWithFullPath,String entryNameWithPackage) throws Exception
  {
    ZipFile zip = new ZipFile(zipNameWithFullPath);
    if(zip == null )
    {
      return false;
    }
    ZipEntry entry = zip.getEntry(entryNameWithPackage);
    zip.close();
    if(entry == null )
    {
      return false;
    }
    return true;
  }
  
  /**
   * Acts only when the given query has operation type 1 and is nullable. It then issues a type 2
   * query on the same table and column with the same data type and nullable false, and returns
   * true. Otherwise it returns false without touching the database.
   */
  public static boolean makeColumnAsNotNull( AlterTableQuery alterTableQuery ) throws Exception
  {
    if(alterTableQuery.getOperationType() == 1 && alterTableQuery.isNullable() )
    {
      AlterTableQuery atq = new AlterTableQueryImpl( alterTableQuery.getTableName(), 2);
      atq.setColumnName(alterTableQuery.getColumnName());
      atq.setDataType(alterTableQuery.getDataType());
      atq.setNullable(false);
      // Flags at indices 2, 5 and 3 of getModifiedValues decide whether max length, uniqueness and
      // default value are copied into the new query.
      int[] m = alterTableQuery.getModifiedValues();
      for(int i=0;i<m.length;i++){
        if( m[2] == 1 ){
          atq.setMaxLength(alterTableQuery.getMaxLength());
        }
        if( m[5]==1){
          atq.setUnique(alterTableQuery.isUnique());
        }
        if( m[3]==1 ){
          atq.setDefaultValue(alterTableQuery.getDefaultValue());
        }
      }
      atq.setNullable(false);

      try
      {
        DataAccess.alterTable(atq);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        throw e;
      }
    }
    else{
      // After initLog this output goes to the SYSOUT logger rather than the console.
      System.out.println("Else Case ::::");
      return false;
    }
    return true;
  }
  
  public static void populateUVHValuesForBean() throws Exception
  {
    DataObject newDataObject = new WritableDataObject();
    Row newRow = null;
    List tables = new ArrayList();
    tables.add("Bean");
    tables.add("BeanInterceptor");
    tables.add("BeanProperties");
    
    SelectQuery sq = new SelectQueryImpl( new Table("Bean") );
    sq.addSelectColumn(new Column(null,"*"));
    sq.addJoin(new Join( "Bean", "BeanProperties",new String[] { "BEAN_ID" }, new String[] { "BEAN_ID" },1));
    sq.addJoin(new Join( "Bean", "BeanInterceptor",new String[] { "BEAN_ID" }, new String[] { "BEAN_ID" },1));

    DataObject dataObject = DataAccess.get(sq);
    // The Module rows are read fresh here instead of through the cached getAllModuleDO.
    DataObject moduleDO = DataAccess.get("Module",(Criteria)null);
    DataObject confFileDO = DataAccess.get("ConfFile",(Criteria)null);

    
    Iterator iterator = dataObject.getRows("Bean");
    while(iterator.hasNext())
    {
      Row beanRow = (Row)iterator.next();
      Long moduleID = (Long) beanRow.get("MODULE_ID");
      Row moduleRow = new Row("Module");
      moduleRow.set("MODULE_ID",moduleID);
      // A bean whose MODULE_ID has no Module row leaves moduleRow null, and the next line throws
      // NullPointerException.
      moduleRow = moduleDO.getRow("Module",moduleRow);
      
      String fileUrl = moduleRow.get("MODULENAME")+"/bean.xml";
      Row confFileRow = confFileDO.getRow("ConfFile",new Criteria( new Column( "ConfFile","URL"), fileUrl,Criteria.ENDS_WITH) );
      if(confFileRow != null)
      {
        // The sub-DataObject holds the bean row and its joined child rows, so the bean itself also
        // gets a "Bean:bean_id:<name>" row.
        DataObject beanDO = dataObject.getDataObject(tables,beanRow);
        Iterator beanIterator = beanDO.getRows(null);
        while(beanIterator.hasNext())
        {
          String pattern = null;
          Row row = (Row)beanIterator.next();
          newRow = new Row("UVHValues");
          
          if(row.getTableName().equals("BeanInterceptor") ){
            pattern = "BeanInterceptor:bean_incp_id:"+beanRow.get("BEAN_NAME")+"-"+row.get("INCP_NAME");
            newRow.set("TABLE_ID", SBCache.getTableID("BeanInterceptor"));
          }
          else if(row.getTableName().equals("BeanProperties")){
            pattern = "BeanProperties:beanprop_id:"+beanRow.get("BEAN_NAME")+"-"+row.get("PROPERTY");
            newRow.set("TABLE_ID", SBCache.getTableID("BeanProperties"));
          }
          else{
            pattern = "Bean:bean_id:"+beanRow.get("BEAN_NAME");
            newRow.set("TABLE_ID", SBCache.getTableID("Bean"));
          }
          
          newRow.set("FILEID", confFileRow.get("FILEID"));
          newRow.set("PATTERN", pattern);
          // GENVALUES copies whichever column getUVGColumnName finds first for that row's table.
          newRow.set("GENVALUES", row.get(getUVGColumnName(row.getTableName())));
          newDataObject.addRow(newRow);
        }
      }
    }
    
    // All collected rows are inserted in one add after the loop, so nothing is written if an
    // earlier step throws.
    DataAccess.add(newDataObject);
  }
  
  /**
   * Same scheme as populateUVHValuesForBean, for Service and ServiceProperties rows and
   * <module>/service.xml. For example, service S with property P gives
   * "ServiceProperties:serviceprop_id:S-P".
   */
  public static void populateUVHValuesForService() throws Exception
  {
    DataObject newDataObject = new WritableDataObject();
    Row newRow = null;
    List tables = new ArrayList();
    tables.add("Service");
    tables.add("ServiceProperties");
    
    SelectQuery sq = new SelectQueryImpl( new Table("Service") );
    sq.addSelectColumn(new Column(null,"*"));
    sq.addJoin(new Join( "Service", "ServiceProperties",new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" },1));

    DataObject dataObject = DataAccess.get(sq);
    DataObject moduleDO = DataAccess.get("Module",(Criteria)null);
    DataObject confFileDO = DataAccess.get("ConfFile",(Criteria)null);

    
    Iterator iterator = dataObject.getRows("Service");
    while(iterator.hasNext())
    {
      Row serviceRow = (Row)iterator.next();
      Long moduleID = (Long) serviceRow.get("MODULE_ID");
      Row moduleRow = new Row("Module");
      moduleRow.set("MODULE_ID",moduleID);
      moduleRow = moduleDO.getRow("Module",moduleRow);
      
      String fileUrl = moduleRow.get("MODULENAME")+"/service.xml";
      Row confFileRow = confFileDO.getRow("ConfFile",new Criteria( new Column( "ConfFile","URL"), fileUrl,Criteria.ENDS_WITH) );
      if(confFileRow != null)
      {
        DataObject serviceDO = dataObject.getDataObject(tables,serviceRow);
        Iterator beanIterator = serviceDO.getRows(null);
        while(beanIterator.hasNext())
        {
          String pattern = null;
          Row row = (Row)beanIterator.next();
          newRow = new Row("UVHValues");
          
          if(row.getTableName().equals("ServiceProperties") ){
            pattern = "ServiceProperties:serviceprop_id:"+serviceRow.get("SERVICE_NAME")+"-"+row.get("PROPERTY");
            newRow.set("TABLE_ID", SBCache.getTableID("ServiceProperties"));
          }
          else{
            pattern = "Service:service_id:"+serviceRow.get("SERVICE_NAME");
            newRow.set("TABLE_ID", SBCache.getTableID("Service"));
          }
          
          newRow.set("FILEID", confFileRow.get("FILEID"));
          newRow.set("PATTERN", pattern);
          newRow.set("GENVALUES", row.get(getUVGColumnName(row.getTableName())));
          newDataObject.addRow(newRow);
        }
      }
    }
    
    DataAccess.add(newDataObject);
    
    
  }
    
  
  /**
   * Collects the dictionary's table names in definition order and copies them with the list
   * overload.
   */
  public static void importData(String oldDBName, String newDBName, DataDictionary dd)throws java.sql.SQLException
  {
    List tableNames = new ArrayList();
    List tabDef_list = dd.getTableDefinitions();
    Iterator tabDef_iterator = tabDef_list.iterator();
    while(tabDef_iterator.hasNext())
    {
     TableDefinition tabDef = (TableDefinition) tabDef_iterator.next();
     tableNames.add(tabDef.getTableName());
    }
    importData(  oldDBName,  newDBName, tableNames) ;
  }
  
  /**
   * Copies each table with INSERT INTO new.table SELECT * FROM old.table. Columns are matched by
   * position, so both tables need the same column order. The first SQLException stops the loop
   * after printing it, and earlier inserts are not undone here.
   */
  public static void importData(String oldDBName, String newDBName,List tableNames)throws java.sql.SQLException
  {
    RelationalAPI relationalapi = RelationalAPI.getInstance();
    try{
    Iterator iterator = tableNames.iterator();
     logger.log(Level.INFO,"New " +  newDBName + " old " + oldDBName);
      while(iterator.hasNext())
      {
        String tableName = (String)iterator.next();
        String sql = "INSERT INTO " + newDBName + "." + tableName + " SELECT * FROM " + oldDBName + "." + tableName ;
        relationalapi.execute(sql);
      }
    }catch(java.sql.SQLException e){
      e.printStackTrace();
      throw e;
    }

  }
  /**
   * Reads the uninstall flag of one patch version from conf/ppm.properties inside its PostInstall
   * update.jar. The jar is found under server.dir, or under "." when server.dir is unset. It
   * returns false only when that property exists and is not "true". A missing jar, entry or
   * property, or any exception, returns true.
   */
  public static boolean getUninstall( Properties properties, String version)
  {
    try{
    String updateJar = System.getProperty("server.dir");
    if(updateJar != null){
      updateJar = updateJar+"/Patch/"+version+"/"+properties.getProperty("context")+"/PostInstall/updatemanager/update.jar";
    }
    else{
      updateJar = "./Patch/"+version+"/"+properties.getProperty("context")+"/PostInstall/updatemanager/update.jar";
    }
    File file = new File(updateJar);
    logger.log(Level.INFO,"update.jar ::"+updateJar+file.exists());
    if(!file.exists()){
      return true;
    }
    JarFile jar = new JarFile(updateJar);
    if(jar.getEntry("conf/ppm.properties") == null)
    {
      jar.close();
      return true;
    }
    InputStream stream = jar.getInputStream(jar.getEntry("conf/ppm.properties"));
    Properties props = new Properties();
    props.load(stream);
    stream.close();
    jar.close();
    String uninstall = props.getProperty("uninstall" );
    if( uninstall == null || uninstall.equals("true") ){
      return true;
    }
    return false;
    }catch(Exception e){
      e.printStackTrace();
      return true;
    }
  }
  
  /**
   * Decides whether the current patch and every later service pack allow uninstall. A null stream
   * returns false. A stream flag other than "true" returns false.
   */
  public static boolean isPatchVersionsUninstall( Properties properties, InputStream stream )
  {
    Properties props = null;
    if(stream != null){
      boolean continueProcess = true;
      try
      {
        props = new Properties();
        props.load(stream);
        stream.close();
      }
      catch(Exception e)
      {
        // A load failure is only printed. props was created before load, so it stays empty and
        // uninstall reads as null.
        e.printStackTrace();
      }
      String uninstall = props.getProperty("uninstall" );
      String[] versions = VersionProfile.getInstance().getTheVersions();
      for(int l=0;l<versions.length;l++)
      {
        logger.log(Level.INFO,"Version["+l+"] :: "+versions[l]);
      }
      // When more than one version is queued for uninstall, the last entry in the queue replaces
      // patchversion as the starting version.
      String currentVersion = properties.getProperty("patchversion");
      ArrayList list = com.adventnet.tools.update.UpdateManagerUtil.getTheListToUninstall();
      if (list.size() > 1){
      	currentVersion = (String)list.get(list.size()-1);
      }
      logger.log(Level.INFO,"uninstall :::" + uninstall);
      logger.log( Level.INFO, "currentVersion" + currentVersion);
      if( uninstall != null && !uninstall.equals("true") ) {
        return false;
      }
      String[] patchVersions = UpdateManager.getAllServicePackVersions(System.getProperty("server.dir"));
      if( patchVersions != null ){
        // j starts at the array length, so a current version not found among the installed
        // versions leaves the check loop empty and returns true. For example, with [a, b, c] and
        // current b, only b and c are checked.
        int j=patchVersions.length;
        for( int i=0; i < patchVersions.length; i++ ){
          if(patchVersions[i].equals(currentVersion) ){
            j=i;
            break;
          }
        }// end of for loop
        for( int k=j; k<patchVersions.length; k++){
          logger.log(Level.INFO,"Version :: "+patchVersions[k]);  
          continueProcess = getUninstall( properties, patchVersions[k] );
          logger.log(Level.INFO,"Uninstall :: "+continueProcess);  
          // The first version whose update.jar forbids uninstall ends the scan with false.
          if(!continueProcess){
            return continueProcess;
          }
        }
        return true;
      }
      else{
        return true;
      }
    }//end of if
    return false;
  }
  
  /**
   * Returns the first column, in getColumnNames order, that has a UniqueValueGeneration, or null
   * if none has one. The table must be known to MetaDataUtil.
   */
  public static String getUVGColumnName(String tableName) throws Exception
  {
    TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
    Iterator iterator = td.getColumnNames().iterator();
    while(iterator.hasNext()) {
      String columnName = (String) iterator.next();
      ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
      if(cd.getUniqueValueGeneration() != null ) {
        return columnName;
      }
    }
    return null;
  }
  
  public static List sortTablesBasedOnTableOrder(List tableNames) throws Exception
  {
    throw new IllegalAccessException("Not yet implemented");
  }
  
  /**
   * Maps each name to its SBCache table id, sorts the ids numerically, and maps them back. For
   * example, X with id 7 and Y with id 3 gives [Y, X]. Null or empty input gives an empty list.
   * Every name must have an id, or sorting a null Long throws NullPointerException.
   */
  public static List sortTablesBasedOnTableID(List tableNames) throws Exception
  {
    List sortedTableNames = new ArrayList();
    if(tableNames != null && tableNames.size() > 0 ) {
      Long tableIDs[] = new Long[tableNames.size()];
      Iterator iterator = tableNames.iterator();
      int position = 0;
      while(iterator.hasNext()) {
        tableIDs[position++] = (Long) SBCache.getTableID((String)iterator.next());
      }
      Arrays.sort(tableIDs);
      for(position = 0; position<tableIDs.length; position++) {
        sortedTableNames.add(SBCache.getTableName(tableIDs[position]));
      }
    }
    return sortedTableNames;
  }
  
  /**
   * Rewrites backtick-quoted identifiers for the configured DBName. postgres and firebird get
   * double quotes, oracle and mssql get no quotes, and any other name is returned unchanged. For
   * example, select * from `Module` becomes select * from "Module" on postgres. DBName must be
   * configured, or equalsIgnoreCase throws NullPointerException.
   */
  public static String getDBSpecificSQL(String sql){
    String dbName = PersistenceInitializer.getConfigurationValue("DBName");
    if(dbName.equalsIgnoreCase("postgres") || dbName.equalsIgnoreCase("firebird"))
    {
      return sql.replaceAll("`","\"");
    }
    else if(dbName.equalsIgnoreCase("oracle") || dbName.equalsIgnoreCase("mssql"))
    {
      return sql.replaceAll("`","");
    }
    return sql;
  }
  /**
   * True only when the table can be queried and returns at least one row. An empty table, a
   * missing table or any other error gives false.
   */
  public static boolean isDBHasTables(String tableName){
    
    Connection conn = null;
    Statement s = null;
    ResultSet rs = null;
    boolean returnVal = true;
    try{
      conn =  RelationalAPI.getInstance().getConnection();
      s = conn.createStatement();
      String sql = "select * from `"+tableName+"`";
      rs = s.executeQuery(getDBSpecificSQL(sql));
      returnVal =  rs.next();
    }catch(Exception e){
      returnVal = false;
    }
    finally {

      // Result set, statement and connection are closed in reverse order of opening, each in its
      // own try, so one failed close does not skip the rest.
      if(rs != null){
        try{
          rs.close();

        }
        catch(Exception e){
          e.printStackTrace();
        }
      }
      if(s != null) {
        try{
          s.close();
        }
        catch(Exception e){
          e.printStackTrace();
        }
      }
      if(conn != null ){
        try{
          conn.close();
        }
        catch(Exception e){
          e.printStackTrace();
        }
      }
      
    }
    return returnVal;
  }

  /**
   * Runs only when StartDBServer is "true" both in the persistence configuration and in the system
   * property, which defaults to "true". Errors are printed, not thrown, so callers on a failure
   * path keep their original exception.
   */
  public static void stopDB() {
    if(!PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") || !System.getProperty("StartDBServer","true").equalsIgnoreCase("true") ) {
      return;
    }
    try {
      Properties dbProps=PersistenceInitializer.getDefaultDBProps();
      int port=getPort(dbProps.getProperty("url"));
      String user=dbProps.getProperty("username");
      String password=dbProps.getProperty("password");
      stopDBServer(port,user,password);
    }catch(Exception ee) {
      System.out.println("Error occured While StopDB :: ");
      ee.printStackTrace();
    }
  }
  
  /**
   * Both shapes shown above yield 3313.
   */
  public static int getPort(String urlstr){
    //ex: jdbc:mysql://dbhost.example:3313/OPMDB
    //ex: (url=jdbc:mysql://dbhost.example:3313/OPMDB)
    return getPort(urlstr, Pattern.compile("(.*url=.*)(jdbc.*):([0-9]*)(.*)"));
  }
  
  /**
   * "url=" is prefixed so that bare URLs and "(url=...)" strings both match the pattern. The
   * greedy jdbc group runs to the last colon, and group 3 takes the digits after it. The method
   * returns 0 when nothing matches or those digits are empty.
   */
  public static int getPort(String urlstr,Pattern pat){
    int toReturn=0;
    String patstr="url="+urlstr;
    Matcher mat=pat.matcher(patstr);
    if(mat.matches()){
      try{
        toReturn=Integer.parseInt(mat.group(3));
      }catch(Exception ee){
        //DO Nothing
      }
    }
    return toReturn;
  }
  public static void isDBPortFree() throws Exception {
    checkServerStatus();
  }
  
    /**
     * Reads a port number from the first line of server.home/bin/.lock. If that port is in use, it
     * shows a Swing dialog and throws. No lock file means no check. A non-numeric line throws
     * NumberFormatException, which is printed and rethrown.
     */
    public static void checkServerStatus() throws Exception {
    int port = -1;
    File lockFile =  new File(System.getProperty("server.home")+"/bin/.lock");
    if(lockFile.exists()) {
      try{
        BufferedReader br = new BufferedReader(new FileReader(lockFile));
        if(br != null) {
          String dataRead = br.readLine();
          br.close();
          port = Integer.parseInt(dataRead);
          boolean isPortFree = Starter.isPortFree(port);
          if(!isPortFree) {
            String errorMessage = "Please shutdown/stop the server before applying the patch.";
            JOptionPane.showMessageDialog(null, errorMessage);
            throw new RuntimeException(errorMessage);
          }
        }
      }catch(Exception ee){
        ee.printStackTrace();
        throw ee;
      }
    }
  }
  
  /**
   * The install entry point. It sets UpdateOperation before init, because init, initLog and
   * initializeMicKey all read it. Mappings can be loaded only once per JVM, so calling both entry
   * points in one run fails at loadMigrationMappings. The mappings stream is closed in the finally
   * block even on failure.
   */
  public static boolean initializeForInstall(Properties properties) throws Exception{
    InputStream stream = null;
    boolean returnVal = false; 
    try {
      System.setProperty("UpdateOperation", String.valueOf(INSTALL));
      init(properties);
      String backUpDir = "Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context");
      System.setProperty("backUpDir",backUpDir);
      stream = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/mappings.xml");
      loadMigrationMappings( stream );
      
      isDBPortFree();
      returnVal = initializeMicKey();
      // A false result means the database has no Module rows. The database started by
      // initializeMicKey is then stopped here.
      if(!returnVal)
      {
        PersistenceInitializer.stopDB();
      }
      logger.log(Level.INFO,"initializeMicKey finished");
      
      
    }
    finally{
      try{
        if(stream != null){
          stream.close();
        }
      }
      catch(Exception e){
        e.printStackTrace();
      }
          
    }
    return returnVal;
  }
  
  /**
   * The revert entry point. It follows the same sequence as initializeForInstall but marks
   * UpdateOperation as REVERT first.
   */
  public static boolean initializeForRevert(Properties properties) throws Exception {
    InputStream stream = null;
    boolean returnVal = false;
    try {
      System.setProperty("UpdateOperation", String.valueOf(REVERT));
      init(properties);
      String backUpDir = "Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context");
      System.setProperty("backUpDir",backUpDir);
      stream = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/mappings.xml");
      loadMigrationMappings( stream );
      
      isDBPortFree();
      returnVal = initializeMicKey();
      if(!returnVal)
      {
        PersistenceInitializer.stopDB();
      }
      
      logger.log(Level.INFO,"initializeMicKey finished");
      
      
    }
    finally{
      try{
        if(stream != null) {
          stream.close();
        }
      }
      catch(Exception e){
        e.printStackTrace();
      }
          
    }
    return returnVal;
    
  }
  
  /**
   * Records in Tabs_Populated_ByXml the id of every table that appears in any conf file listed by
   * a module's conf-files.xml, skipping ConfFile and UVHValues. It does nothing when server.conf
   * is unset, and modules without conf-files.xml are skipped.
   */
  public static void fill_Tabs_Populated_ByXml() throws Exception{
    String confPath = System.getProperty("server.conf");
    if(confPath == null){
      return ;
    }
    DataObject tabsDO = DataAccess.get("Tabs_Populated_ByXml",(Criteria)null);
    DataObject dataObject = DataAccess.get("Module",(Criteria)null);
    Iterator iterator = dataObject.getRows("Module", (Criteria)null);
    Row row = null;
    String moduleName = null;
    while(iterator.hasNext())
    {
      row = (Row)iterator.next();
      moduleName = (String) row.get("MODULENAME");
      File confFile = new File(confPath+"/"+moduleName+"/conf-files.xml");
      if(!confFile.exists()){
        continue;
      }
      DataObject confFileDO = Xml2DoConverter.transform(confFile.toURL()); 
      Iterator rowIterator = confFileDO.getRows("ConfFile");
      while(rowIterator.hasNext())
      {
      Row confFileRow = (Row) rowIterator.next();
      // ConfFile URLs are relative to the module folder, so the module name is prefixed before
      // resolving against server.conf.
      String fileName = moduleName+"/"+confFileRow.get("URL");
      //fileName like moduleName/fileName
      DataObject tempDO = Xml2DoConverter.transform((new File(confPath+"/"+fileName).toURL()));
      List tableNames = tempDO.getTableNames();
      Iterator listIterator = tableNames.iterator();
      while(listIterator.hasNext())
      {
        String tableName = (String)listIterator.next();
        if(tableName.equals("ConfFile") || tableName.equals("UVHValues")){
          continue;
        }
        Long tableID = (Long)SBCache.getTableID(tableName);
        Row tabsRow = new Row("Tabs_Populated_ByXml");
        // Only column index 1 is set. findRow then checks the in-memory DataObject so each table
        // id is added at most once.
        tabsRow.set(1,tableID);
        if(tabsDO.findRow(tabsRow) == null){
          tabsDO.addRow(tabsRow);
        }
      }
      }
      
    }
    DataAccess.add(tabsDO);
    
  }
  /**
   * Returns the shared object, so a caller's changes are seen by every later caller.
   */
  public static Properties getProperties()
  {
    return UpdateManagerProps;
  }
  
  /**
   * Builds the positional arguments for MySqlDBInitializer.stopDBServer: port and user, then the
   * canonical mysql.socket path on non-Windows systems when that property is set, then the
   * password if not null. For example, port 3313 and user root with no socket or password give
   * ["3313", "root"]. The password's position shifts when a socket is present.
   */
  public static void stopDBServer(int port,String userName,String passwd) throws IOException{
    if(!PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") || !System.getProperty("StartDBServer","true").equalsIgnoreCase("true") ) {
      return;
    }
    List commandList=new ArrayList();
    commandList.add(String.valueOf(port));
    commandList.add(userName);
    String osName = System.getProperty("os.name");
    String socket = null;
    String sockFile = System.getProperty("mysql.socket");
    if(sockFile != null) {
      try {
        File dbFile = new File(sockFile);
        socket = dbFile.getCanonicalPath();
      }
      catch (IOException iex) {
        iex.printStackTrace();
      }
    }
    
    if(osName != null && !osName.startsWith("Windows") && socket != null) {
      commandList.add(socket);
    }
    
    if(passwd != null){
      commandList.add(passwd);
    }
    
    int size=commandList.size();
    String[] stopBatchFileArgs=(String[])commandList.toArray(new String[size]);
    (new MySqlDBInitializer()).stopDBServer(stopBatchFileArgs);
    
  }
  
  /**
   * Finds the most recently modified entry in server.home/Backup and asks the user to confirm it.
   * It returns true only on Yes, and false when the folder is missing or empty.
   */
  public static boolean ensureBackup()
  {
    String backupDBDir = System.getProperty("server.home") + "/Backup/";
    File backUpDir = new File(backupDBDir);
    if(backUpDir.exists())
    {
      File[] files = backUpDir.listFiles();
      if(files.length <= 0)
      {
        return false;
      }
      File lastModifiedFile = files[0];
      for(int i = 1 ; i < files.length ; i++)
      {
        // Strict less-than keeps the earlier file when timestamps are equal.
        if(lastModifiedFile.lastModified() < files[i].lastModified())
        {
          lastModifiedFile = files[i];
        }
      }
      String message = "Last backed up file was " + lastModifiedFile + "\n Do u want to proceed with this?";
      if(JOptionPane.showConfirmDialog(null,message,"Do u want to Proceed?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
      {
        return true;
      }
    }
    return false;
    
  }
  
  /**
   * A PrintStream that turns console output into INFO records of the SYSOUT or SYSERR logger.
   * initLog installs it as System.out and System.err.
   */
  public static class DummyLogger
  extends PrintStream
  {
	  /**
	   * This instance field shadows the outer class's static logger, so the methods below log to
	   * SYSOUT or SYSERR.
	   */
	  Logger logger = null;
	  public DummyLogger(boolean isSysOut)
	  {
	    // The parent stream is whatever System.err is at construction. The overridden methods
	    // never write to it.
	    super(System.err);
	    if(isSysOut) {
	      logger = Logger.getLogger("SYSOUT");
	    }
	    else {
	      logger = Logger.getLogger("SYSERR");
	    }
	  }
	
	  /**
	   * flush, close and setError do nothing, and checkError always reports false, so callers
	   * never see a stream error.
	   */
	  public void flush()
	  {
	  }
	
	  public void close()
	  {
	  }
	
	  public boolean checkError()
	  {
	    return false;
	  }
	
	  protected void setError()
	  {
	  }
	
	  public void write(int b)
	  {
	    // Each byte becomes its own log record, cast directly to char.
	    logger.log(Level.INFO, String.valueOf((char)b));
	  }
	
	  public void write(byte buff[], int off, int len)
	  {
	    if(buff != null && len > 0) {
	      logger.log(Level.INFO, new String(buff,off,len));
	    }
	  }
	
	  /**
	   * Blank or newline-only input is dropped, and the text is logged trimmed.
	   */
	  public void println(char message[])
	  {
	    if(message != null && message.length > 0) {
	      String str = String.valueOf(message).trim();
	      if(str.length() > 0 && !str.equals("\n")) {
	        logger.log(Level.INFO, str);
	      }
	    }
	  }
	
	  public void println(char message)
	  {
	    // Single spaces and newlines are dropped.
	    if(message != ' ' && message != '\n') {
	      logger.log(Level.INFO, String.valueOf(message));
	    }
	  }
	
	  public void println(boolean message)
	  {
	    logger.log(Level.INFO, message ? "true" : "false");
	  }
	
	  public void println(Object message)
	  {
	    // The trimmed text is used only for the blank test. The original, untrimmed text is
	    // logged.
	    if(message != null) {
	      String str = message.toString().trim();
	      if(str.length() > 0 && !str.equals("\n")) {
	        logger.log(Level.INFO, message.toString());
	      }
	    }
	  }
	
	  public void print(Object message)
	  {
	    if(message != null) {
	      String str = message.toString().trim();
	      if(str.length() > 0 && !str.equals("\n")) {
	        logger.log(Level.INFO, message.toString());
	      }
	    }
	  }
  }
  
  
}
