package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConfPopulator;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** This class is responsible to read the file path and check
 *  for thepattern values. If the patterns values exists in
 *  the confFile, then it converts the xml into Data Objects
 *  replacing  the pattern values.
*/

public class XML2DOUpdater implements XmlUpdator{
    
    private static final String CLASS_NAME = XML2DOUpdater.class.getName();
    private static Logger out = Logger.getLogger(CLASS_NAME);
    
    /**
     * Path of the file being applied; init stores the caller's path and the public diffXml
     * replaces it with the part from confHome on, which is the name the listener receives.
     */
    private String fileToBeUpdated = null;
    private String backupDir = null;
    protected String module = null;
    protected String application = null;
    private String extractLocation = null;

    /**
     * True when the path names an entry inside an archive, marked by "!/"; update and revert then
     * return false, and getCFRow and checkAndParse switch to archive handling.
     */
    private boolean isJarFile = false;

    /**
     * Rows or criteria to delete before the diff is written, keyed by table alias; rebuilt at the
     * start of every diff run and filled by checkForUnique.
     */
    private HashMap deleteObjects = null;

    /**
     * If the update is of other module/application then it have to be overwritten.Eventhough if any user defined data exists in those modules/applications that will be removed
     */ 
    public static final int OVER_WRITE = 1;
        
    /**
     * If the update is of other module/application then it will be ignored.
     */ 
    public static final int IGNORE = 2; 
    
    /**
     * Operation of this type Module/Application file is added in this update.
     */
    public static final int ADDED = 3;
    
    /**
     * Operation of this type Module/Application file is modified in this update.
     */
    public static final int MODIFIED = 4;
    
    /**
     * Operation of this type Module/Application file is removed in this update.
     */
    public static final int REMOVED = 5;
    
    
    /**
     * Values for framework; when it equals MICKEYLITE, the UVHValues cleanup also filters by
     * TABLE_ID if that column exists.
     */
    public static final String MICKEYLITE = "MickeyLite";
    public static final String MICKEY = "MicKey";

    /**
     * OVER_WRITE or IGNORE; -1 means unset, and the public diffXml throws IllegalArgumentException
     * while this or action is -1.
     */
    int opPreference = -1;

    /**
     * ADDED, MODIFIED or REMOVED, or -1 when unset.
     */
    int action = -1;

    /**
     * Marker searched from the end of the new file's path to derive the stored path; for example
     * "/srv/conf/Mod/a.xml" becomes "/conf/Mod/a.xml".
     */
    String confHome = "/conf/";
    
    /**
     * Static, so setFramework changes the value seen by every instance and by the static
     * deleteUVHValues.
     */
    static String framework = MICKEYLITE;

    public void setFramework(String fwk) {
        framework = fwk;
    }

    public int getOperationPreference(){
        return opPreference;
    }
    
    public void setOperationPreference(int opPreference){
	this.opPreference = opPreference;
    }
    
    public void setAction(int action){
	this.action = action;
    }
    
    public int getAction(){
	return action;
    }
  
    /**
     * Only stores the paths; a path containing "!/" marks an archive entry.
     */
    public void init(String filetobeUpdated, String backupdir){
	fileToBeUpdated = filetobeUpdated;
	this.backupDir = backupdir;
   
	if(fileToBeUpdated.indexOf("!/") != -1){
	    isJarFile = true;
	}
    }
    
    public boolean updateChanges(String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener,ConfigurationPopulator populator) throws Exception{
        out.log(Level.INFO, "updateChanges :: fileToBeUpdated :: " + fileToBeUpdated);
	// Preference and action are looked up per file, replacing any values set through the setters.
	opPreference = UpdateManagerUtil.getPreference(fileToBeUpdated);
	action = UpdateManagerUtil.getAction(fileToBeUpdated);
	init(fileToBeUpdated,backupDir);
	if(isJarFile){
            out.log(Level.WARNING, "Returned due to jarfile [" + fileToBeUpdated + "]");
	    return false;
	}
	else{
	    String fileLocation = fileToBeUpdated;
	    // The backup copy lives at server.dir/backUpDir/path; whether it exists decides between
	    // whole-file handling and a diff.
	    File oldFile= new File(System.getProperty("server.dir")+"/"+System.getProperty("backUpDir") + "/" +fileToBeUpdated);

            // Without a backup copy the file's data is added or removed as a whole
	    if((action == ADDED || action == REMOVED || action == MODIFIED) && !oldFile.exists()){
	        // A removed file has its rows deleted; an added file, or a modified one without a
	        // backup, has all its rows added.
	        if(action == REMOVED){
		    return removeXml(fileToBeUpdated, doXmlChangeListener);
		}
		return addXml(fileToBeUpdated, doXmlChangeListener, populator);
	    }
	    else{
	        // With a backup, or for any other action, the backup and current files are diffed;
	        // true is returned even when the listener vetoes the diff.
	        diffXml(fileLocation, doXmlChangeListener);
	    }
	}
	return true;
    }

    /**
     * Adds all rows of the file at server.dir/path. The listener sees the parsed rows as both
     * latest and diff; if preInvoke returns false nothing is written and false is returned,
     * otherwise the possibly replaced diff is used. Rows go through the populator when one is
     * given, else DataAccess.add, and postInvoke receives the committed object.
     */
    public boolean addXml(String fileToBeUpdated, PrePostDOXMLChange doXmlChangeListener,ConfigurationPopulator populator) throws Exception{
	Xml2DoConverter xmlToDo=new Xml2DoConverter();
	DataObject data = xmlToDo.transform(new File(System.getProperty("server.dir") + "/" + fileToBeUpdated).getAbsolutePath());

        DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
	notifyObj.setLatestXMLDO(data);
	notifyObj.setXMLDiffDO(data);

	if(!doXmlChangeListener.preInvoke(fileToBeUpdated, notifyObj)) {
	    return false;
	}
	else {
	    data = notifyObj.getXMLDiffDO();
	}

	// An existing ConfFile row from the XML has its URL rewritten to the relative form; otherwise
	// one is created from the canonical path, so the file is recorded in ConfFile either way.
	Row cfRow = data.getRow("ConfFile");
	if(cfRow != null) {
	    cfRow.set("URL", ConfUrlInfo.getRelativePath(cfRow.get("URL").toString()));
	    data.updateRow(cfRow);
	}
	else {
	    cfRow = new Row("ConfFile");
	    cfRow.set("URL", ConfUrlInfo.getRelativePath(new File(System.getProperty("server.dir") + "/" + fileToBeUpdated).getCanonicalPath()));
	    data.addRow(cfRow);
	}
	out.log(Level.INFO,"Data to be updated :: " + data);
	DataObject commitedDO = null;
	if(populator != null) {
                populator.populate(data);
                // With a populator, postInvoke receives the same object that was handed to
                // populate.
                commitedDO = data;
	}
	else {
	    commitedDO = DataAccess.add(data);
	}
	doXmlChangeListener.postInvoke(fileToBeUpdated, commitedDO);
	return true;
    }

    /**
     * Resolves the two physical files for a path and delegates. On revert the roles swap: the
     * backup copy becomes the target and the current file the starting point, so the diff undoes
     * the update.
     */
    private void diffXml(String fileToBeUpdated, PrePostDOXMLChange doXmlChangeListener) throws Exception{
	String existFileLocation = null;
	String newFileLocation = null;
	// The UpdateOperation system property must be set, since equals is called on it.
	if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT))){
	    existFileLocation = System.getProperty("server.dir")+"/"+fileToBeUpdated;
	    newFileLocation = System.getProperty("server.dir")+"/"+System.getProperty("backUpDir")+"/"+fileToBeUpdated;
	}
	else{
	    newFileLocation = System.getProperty("server.dir")+"/"+fileToBeUpdated;
	    existFileLocation = System.getProperty("server.dir")+"/"+System.getProperty("backUpDir")+"/"+fileToBeUpdated;
	}
        out.log(Level.INFO,"XML2DOUpdater :: existFileLocation :: " + existFileLocation);
        out.log(Level.INFO,"XML2DOUpdater :: newFileLocation   :: " + newFileLocation);
	diffXml(newFileLocation,existFileLocation,doXmlChangeListener);
    }

    public void setConfHome(String confHomeStr) {
        this.confHome = confHomeStr;
    }
    
    /**
     * Diffs two file versions on disk. Pattern values and the ConfFile row are looked up from the
     * confHome-relative path, both files are parsed with the same patterns and row, and the
     * data-object diff does the rest.
     */
    public void diffXml(String newFileLocation, String existFileLocation, PrePostDOXMLChange doXmlChangeListener) throws Exception{
        // The path must contain confHome; otherwise lastIndexOf gives -1 and substring throws.
        this.fileToBeUpdated = newFileLocation.substring(newFileLocation.lastIndexOf(confHome));
        Map patternValues = getPatternValues(fileToBeUpdated);
        out.log(Level.INFO,"pattern Values :: " + patternValues);
        Row cfRow = getCFRow(fileToBeUpdated);
        if(opPreference != -1 && action != -1){
	    out.log(Level.INFO,"opertionPreference :: " + opPreference);
	    DataObject latestXMLDO = checkAndParse(newFileLocation, cfRow, patternValues);
	    DataObject existingXMLDO = checkAndParse(existFileLocation, cfRow, patternValues);
            out.log(Level.INFO,"existingXMLDO :: " + existingXMLDO);
            out.log(Level.INFO,"latestXMLDO   :: " + latestXMLDO);
            diffXml(latestXMLDO, existingXMLDO, cfRow, doXmlChangeListener);
        }
	else{
	    throw new IllegalArgumentException("Set Values for OperionPreference & Action");
	}
    }
    
    /**
     * Returns pattern-to-generated-value pairs from UVHValues for the ConfFile rows whose URL ends
     * with urlLocation, through a join on FILEID and a LIKE with a leading wildcard. Returns null,
     * not an empty map, when no UVHValues rows match; any exception is printed and rethrown.
     */
    public static HashMap getPatternValues(String urlLocation) throws Exception{
        SelectQuery query = new SelectQueryImpl(new Table("ConfFile"));
        HashMap patternVsValue=null;
        try{
            query.addSelectColumn(new Column("UVHValues","*"));
            Join confToUVHValues = new Join("ConfFile","UVHValues",new String[]{"FILEID"},new String[]{"FILEID"},2);
            query.addJoin(confToUVHValues);
            Column urlCol = new Column("ConfFile","URL");
            Criteria urlCriteria = new Criteria(urlCol,"*"+urlLocation,Criteria.LIKE);
            query.setCriteria(urlCriteria);
            out.log(Level.INFO," Query  to fetch uvh pattern  :"+RelationalAPI.getInstance().getSelectSQL(query));
            DataObject sqlDO=DataAccess.get(query);
            if(sqlDO.size("UVHValues")>0){
                patternVsValue=new HashMap();
                // Keys and values come from two separate column iterators over the same rows and
                // are paired by position, so both must walk the rows in the same order.
                Iterator keyiter=sqlDO.get("UVHValues","PATTERN");
                Iterator valueiter=sqlDO.get("UVHValues","GENVALUES");
                while(keyiter.hasNext()){
                    patternVsValue.put(keyiter.next(),valueiter.next());
                }
            }
            return patternVsValue;
        }catch(Exception x){
            x.printStackTrace();
            throw x;
        }
            
    }
    
    /**
     * Finds the ConfFile row whose URL ends with urlLocation, with a "jar" prefix for archive
     * entries. If none exists and the path has no "Patch", a ConfFile row is created for the
     * module named by the segment after "conf/", stored, and returned; with "Patch" in the path a
     * missing row gives null. Any failure while creating it is wrapped in DataAccessException.
     */
    private Row getCFRow(String urlLocation) throws DataAccessException{
        SelectQuery query = new SelectQueryImpl(new Table("ConfFile"));
	query.addSelectColumn(new Column("ConfFile","*"));
	String urlCriteria = (isJarFile ? "jar*" : "*") + urlLocation;
	// Column index 2 of ConfFile is the one matched here and the one set on a newly created row
	// below.
	Criteria criteria = new Criteria(new Column("ConfFile", 2), urlCriteria, Criteria.LIKE);
	query.setCriteria(criteria);
	DataObject data = DataAccess.get(query);
        Row retRow = data.getRow("ConfFile");
        try {
            if(retRow == null && urlLocation.indexOf("Patch") < 0) {
                data = new WritableDataObject();
                retRow = new Row("ConfFile");
                // The module name is the segment after "conf/": for "/conf/Mod/data.xml" indexOf
                // gives 1, the substring from 6 is "Mod/data.xml", cut at the slash to "Mod".
                String moduleName = urlLocation.substring(urlLocation.indexOf("conf/")+5,urlLocation.length());
                moduleName = moduleName.substring(0,moduleName.indexOf("/"));
                Long moduleId = ConfPopulator.getModuleId(moduleName);
                ConfUrlInfo c = new ConfUrlInfo(moduleName, moduleId, new File(System.getProperty("server.dir")).toURL());
                // Skips "conf/", the module name and the following slash: for "/conf/Mod/data.xml"
                // the start is 1+6+3 = 10, leaving "data.xml".
                retRow.set(2,urlLocation.substring((urlLocation.indexOf("conf/"+moduleName)+6+moduleName.length()),urlLocation.length()));
                DataAccessPopulationHandler.addConfFileRows(c, data, retRow);
		System.out.println("============== PATCH for ConfFile rows missed during previous patches ============");
		out.log(Level.INFO,"Patch for ConfFile before add ::: {0}", data);
                DataAccess.add(data);
		out.log(Level.INFO,"Patch for ConfFile after add  ::: {0}", data);
                // The row is taken from the object passed to DataAccess.add; callers later read
                // its FILEID.
                retRow = data.getRow("ConfFile");
            }
        }catch(Exception e) {
            throw new DataAccessException(e);
        }
        return retRow;
    }
    
    /**
     * Parses one file version, or returns an empty data object when the file, archive or entry
     * does not exist, so a missing version diffs as empty.
     */
    private DataObject checkAndParse(String fileLoc, Row cfRow, Map map) throws Exception {
	if(isJarFile){
	    // For "lib/x.jar!/conf/a.xml" the archive is "lib/x.jar" and the entry "conf/a.xml".
	    int index = fileLoc.indexOf("!/");
	    File f = new File(fileLoc.substring(0,index));
	    if(f.exists()) {
		File absFile = f.getAbsoluteFile();
		ZipFile jf = new ZipFile(absFile); 
		String jfEntry = fileLoc.substring(index+2);
		ZipEntry entry = jf.getEntry(jfEntry);
		// The archive is opened only to test for the entry and is closed before parsing, which
		// reads it again through a jar URL.
		jf.close();
		if(entry != null){
		    URL url = new URL("jar", "", absFile.toURL()+fileLoc.substring(index));
		    return parseXML(url, cfRow, map);
		}
	    }
        }
	else {
	    File f = new File(fileLoc);
	    if(f.exists()) {
		return parseXML(f.getAbsoluteFile().toURL(), cfRow, map);
	    }
            out.log(Level.WARNING, "ERROR !!!!! The given XMLFile is not found :: " + f);
	}
        return DataAccess.constructDataObject();
    }

    /**
     * Converts the XML with pattern substitution, sets the UVHValues FILEID to this ConfFile's id
     * and drops the ConfFile rows, so the diff never touches the ConfFile table.
     */
    private DataObject parseXML(URL file, Row cfRow, Map map) throws Exception {
	Xml2DoConverter xml2Do = new Xml2DoConverter();
	DataObject data = xml2Do.transform(file,true,map);
	if(data.containsTable("UVHValues")) {
	    data.set("UVHValues","FILEID", cfRow.get("FILEID"));
	}
	if(data.containsTable("ConfFile")) {
	    data.deleteRows("ConfFile", (Row) null);
	}
	return data;
    }
    
    /**
     * Core of the update. The XML diff is built from existing to latest, and the listener may veto
     * it (nothing written) or replace it. Current database rows for the affected keys are fetched,
     * and diffing the old XML against them finds rows that differ in the database. Each diff
     * operation is then adjusted by preference, unique clashes are queued, queued deletes run, and
     * finally the diff is written and reported.
     */
    private void diffXml(DataObject latestXMLDO,DataObject existingXMLDO, Row cfRow, PrePostDOXMLChange doXmlChangeListener) throws Exception {
	deleteObjects = new HashMap();
	// Both sides get generated values filled before diffing, so their rows are compared with the
	// same filling applied.
	DataAccess.fillGeneratedValues(latestXMLDO);
	DataAccess.fillGeneratedValues(existingXMLDO);
	WritableDataObject xmlDiffDO=(WritableDataObject)existingXMLDO.diff(latestXMLDO);
        out.log(Level.INFO,"xmlDiffDO :: "+xmlDiffDO);
	DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
	notifyObj.setExistingXMLDO(existingXMLDO);
	notifyObj.setLatestXMLDO(latestXMLDO);
	notifyObj.setXMLDiffDO(xmlDiffDO);

	if(!doXmlChangeListener.preInvoke(fileToBeUpdated,notifyObj)) {
	    return;
	}
	else {
	    xmlDiffDO = (WritableDataObject)notifyObj.getXMLDiffDO();
	}

	// Database rows for every table in the old XML or the diff, selected by primary key.
	DataObject dbDO = getDBDO(existingXMLDO,xmlDiffDO);
        out.log(Level.INFO,"dbDO :: "+dbDO);
	// Rows found in this diff differ between the old XML and the database.
	DataObject dBDiffDO = existingXMLDO.diff(dbDO);
        out.log(Level.INFO,"dBDiffDO :: "+dBDiffDO);
	List operations = xmlDiffDO.getOperations();
	Iterator opIterator = operations.iterator();
	while(opIterator.hasNext()){
	    int opPreference = getOperationPreference();
	    ActionInfo action = (ActionInfo)opIterator.next();
	    int operation = action.getOperation();
	    Row newRow = action.getValue();
	    // Operation code 1 whose row also appears in dBDiffDO: OVER_WRITE re-records it as
	    // operation 3 and an update, IGNORE drops it from the diff; a row not there is checked for
	    // unique-key clashes instead.
	    if(operation == 1){
		Row dbRow = dBDiffDO.findRow(newRow);
		if(dbRow != null){
		    if(opPreference == OVER_WRITE){
			xmlDiffDO.addToOperations(3,newRow,null);
			xmlDiffDO.updateRow(newRow);
		    }
		    else if(opPreference == IGNORE){
			xmlDiffDO.deleteRow(newRow);
		    }
		}
		else {
		    checkForUnique(xmlDiffDO, action, dbDO);
		}

	    }
	    else if(operation == 2){
                // Operation code 2 whose row differs in the database: under IGNORE the database
                // values are copied onto the diff row, so writing it leaves them in place; under
                // OVER_WRITE the XML values are written.
                Row dbRow = dBDiffDO.findRow(newRow);
		if(dbRow != null){
                    if(opPreference == IGNORE){
                        updateRow(newRow, dbRow);
                    }
                }
                else {
		    checkForUnique(xmlDiffDO, action, dbDO);
		}
            }
	}
        // Subclass hook, run after conflict handling and before UVHValues cleanup and the write.
        handleDiff(xmlDiffDO, cfRow);
        out.log(Level.INFO,"updated xmlDiffDO :: {0} ",xmlDiffDO);
        // Removes UVHValues entries generated for rows the diff deletes.
        deleteUVHValues(xmlDiffDO, (Long)cfRow.get("FILEID"));
	out.log(Level.INFO,"deleteObjects :: "+deleteObjects);
        
        Iterator iterator = deleteObjects.keySet().iterator();
        List tableNames = new ArrayList();
        while(iterator.hasNext()){
           tableNames.add(iterator.next());
        }
        // Deletes run from the end of the table-ID order, so tables later in that order are
        // handled first; all queued deletes finish before the diff is written, which clears the
        // unique-key clashes queued by checkForUnique.
        List sortedTableNames = UpdateManagerUtil.sortTablesBasedOnTableID(tableNames);
        ListIterator listIterator = sortedTableNames.listIterator(sortedTableNames.size());
        while(listIterator.hasPrevious()) {
           String tableName = (String)listIterator.previous();
           List deleteList = (List)deleteObjects.get(tableName); 
	   Iterator iterator1 = deleteList.iterator();
           while(iterator1.hasNext()){
	    Object deletedObj = iterator1.next();
	    if(deletedObj instanceof Criteria){
		DataAccess.delete((Criteria)deletedObj);
	    }
	    else if(deletedObj instanceof Row) {
		DataAccess.delete((Row)deletedObj);
                // A deleted row also loses its UVHValues entry; criteria entries get no such
                // cleanup.
                deleteUVHValues((Row)deletedObj, (Long)cfRow.get("FILEID"));
	    }
	   }
        } 
	DataObject commitedDO = DataAccess.update(xmlDiffDO);
	doXmlChangeListener.postInvoke(fileToBeUpdated, commitedDO);
    }
    
    /**
     * For each delete action in the diff, removes the UVHValues rows of this ConfFile whose
     * GENVALUES equals the deleted row's generated-value column. UVHValues itself, tables ending
     * in "_C" and tables without such a column are skipped. Under MICKEYLITE, when UVHValues has
     * TABLE_ID, the match also needs that table's id, so equal values from other tables are kept.
     */
    public static void deleteUVHValues(DataObject xmlDiffDO, Long confFileID) throws Exception {
        // The cast requires a WritableDataObject; a null result means there is nothing to delete.
        HashMap deleteOperations = ((WritableDataObject)xmlDiffDO).getActionsFor("delete");
        out.log(Level.INFO,"deleteUVHValues(xmlDiffDO, confFileID) :: "+ deleteOperations);
        if(deleteOperations !=  null) {
            Iterator iterator = deleteOperations.keySet().iterator();
            while(iterator.hasNext()){
                String tName= (String)iterator.next();
                out.log(Level.INFO,"Processing the delete Operations for the table :: "+tName);
                Iterator iterator1 = ((List)deleteOperations.get(tName)).iterator();
                while(iterator1.hasNext()) {
                    ActionInfo aInfo = (ActionInfo)iterator1.next();
                    Row row = aInfo.getValue();
                    String tableName = row.getTableName();
                    if(tableName.equals("UVHValues") || tableName.endsWith("_C")) {
                        continue;
                    }
                    String columnName = UpdateManagerUtil.getUVGColumnName(tableName);
                    if(columnName == null) {
                        continue;
                    }
                    Criteria criteria = new Criteria(new Column("UVHValues", "FILEID"), confFileID, SelectQuery.EQUAL);
		    if(framework.equals(MICKEYLITE) && MetaDataUtil.getTableDefinitionByName("UVHValues").getColumnNames().contains("TABLE_ID")){ 
			criteria = criteria.and(new Criteria(new Column("UVHValues", "TABLE_ID"), SBCache.getTableID(tableName),SelectQuery.EQUAL));
		    }
                    criteria = criteria.and(new Criteria(new Column("UVHValues","GENVALUES"), row.get(columnName), SelectQuery.EQUAL));
                    out.log(Level.INFO,"criteria :: "+criteria);
                    DataObject dataObject = DataAccess.get("UVHValues", criteria);
                    if(!dataObject.isEmpty()) {
                        // All matching rows are marked deleted and written in one update.
                        dataObject.deleteRows("UVHValues", (Criteria) null);
                        DataAccess.update(dataObject);
                    }
                }
            }
        }
    }
    
    /**
     * Same match as the static version for one deleted row, but removes only the first matching
     * UVHValues row through DataAccess.delete.
     */
    private void deleteUVHValues(Row row, Long confFileID)throws Exception {
        String tableName = row.getTableName();
        if(tableName.equals("UVHValues") || tableName.endsWith("_C")) {
            return;
        }
        String columnName = UpdateManagerUtil.getUVGColumnName(tableName);
        if(columnName == null) {
            return;
        }
        Criteria criteria = new Criteria(new Column("UVHValues", "FILEID"), confFileID, SelectQuery.EQUAL);
	if(framework.equals(MICKEYLITE) && MetaDataUtil.getTableDefinitionByName("UVHValues").getColumnNames().contains("TABLE_ID")){
	    criteria = criteria.and(new Criteria(new Column("UVHValues", "TABLE_ID"), SBCache.getTableID(tableName), SelectQuery.EQUAL));   
	}
        criteria = criteria.and(new Criteria(new Column("UVHValues","GENVALUES"), row.get(columnName), SelectQuery.EQUAL));
        out.log(Level.INFO,"criteria :: "+criteria);
        DataObject dataObject = DataAccess.get("UVHValues", criteria);
        Row uvhRow = dataObject.getRow("UVHValues");
        DataAccess.delete(uvhRow);
    }
    
    /**
     * Does nothing by default; subclasses can override it to change the diff before it is written.
     */
    protected void handleDiff(DataObject xmlDiffDO, Row cfRow) throws Exception {
        return;
    }
    
    /**
     * Counts database rows that share any unique key with the action's row, excluding the row
     * itself for operation 2. On a clash, OVER_WRITE with operation 1 queues the count query's
     * criteria in deleteObjects so the clashing rows are deleted first; IGNORE with operation 2
     * copies the matching database row onto the diff row, and with operation 1 drops the row from
     * the diff. A table without unique keys yields no query and nothing changes.
     */
    private void checkForUnique(DataObject xmlDiff, ActionInfo action, DataObject dbDO) throws Exception {
	int operation = action.getOperation();
	Row newRow = action.getValue();
	SelectQuery query = getUniqueQuery(action);
	boolean hasUnique = false;
	if(query != null){
            out.log(Level.INFO," Query  to fetch non module conf file file  :"+ RelationalAPI.getInstance().getSelectSQL(query));
	    Connection conn = null;
	    DataSet ds = null;
	    try{
		conn = RelationalAPI.getInstance().getConnection();
		ds = RelationalAPI.getInstance().executeQuery(query,conn);
		while(ds.next()){
		    Object value = ds.getValue(1);
		    out.log(Level.INFO," value  :"+value);
		    // The query selects a single count; any positive count is a clash.
		    if(((Number)value).intValue() > 0){
			hasUnique = true;
		    }
		}
	    }catch(Exception e){
		e.printStackTrace();
		throw e;
	    }finally{
		if(ds != null){
		    ds.close();
		}
		if(conn != null){
		    conn.close();
		}
	    }
            
            if(hasUnique) {
		if(getOperationPreference() == OVER_WRITE){
		    if(operation == 1){
			out.log(Level.INFO," criteria to delete  :"+query.getCriteria());
			// Criteria for one table accumulate in one list under its alias.
			List deleteList = (List)deleteObjects.get(getTableAlias(query.getCriteria()));
                        if(deleteList == null) {
                            deleteList = new ArrayList();
                        }
                        deleteList.add(query.getCriteria());
			deleteObjects.put(getTableAlias(query.getCriteria()), deleteList);
		    }
		}
		else if(getOperationPreference() == IGNORE){
		    if(operation == 2){
			String tableName = newRow.getTableName();
			Row dbRow = dbDO.getRow(tableName, newRow);
                        updateRow(newRow, dbRow);
			out.log(Level.INFO," Ignoring changes setting db row  :"+dbRow);
		    }
		    else if(operation == 1){
			out.log(Level.INFO," Ignore : deleting changed row  :"+newRow);
			xmlDiff.deleteRow(newRow);
		    }
		}
            }
        }
    }

     /**
      * A compound criteria carries no column of its own, so the column of its right-hand side
      * gives the alias, as with the combined criteria from getUniqueQuery.
      */
     private String getTableAlias(Criteria c){
	Column col = c.getColumn();
	if(col == null){
	    col = c.getRightCriteria().getColumn();
	}
	return col.getTableAlias();
    }

    /**
     * Copies every column value of newRow into existing; callers pass the diff row first and the
     * database row second, so the diff row takes the database values.
     */
    private void updateRow(Row existing, Row newRow) throws Exception {
        List columns = newRow.getColumns();
        Iterator iterator = columns.iterator();
        while(iterator.hasNext()) {
            String cName = (String)iterator.next();
            Object value = newRow.get(cName);
            existing.set(cName, value);
        }
    }
    
    /**
     * Builds a count query matching rows that share any unique key with the row: columns of one
     * key are ANDed, keys are ORed, so keys (A) and (B, C) give A=a OR (B=b AND C=c). For
     * operation 2 the row's own primary key is excluded. Returns null when the table has no unique
     * keys.
     */
    private SelectQuery getUniqueQuery(ActionInfo action) throws Exception {
        int operation = action.getOperation();
	Row newRow = action.getValue();
        String tableName = newRow.getTableName();
	TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
	List ukKeys = tabDef.getUniqueKeys();
        if(ukKeys != null){
            Iterator iterator =  ukKeys.iterator();
            Criteria criteria = null;
            while(iterator.hasNext()){
                UniqueKeyDefinition ukDef = (UniqueKeyDefinition)iterator.next();
                List columns = ukDef.getColumns();
                Iterator colNameIterator = columns.iterator();
                Criteria rowCriteria = null;
                while(colNameIterator.hasNext()) {
                    String colName = (String)colNameIterator.next();
                    Object value = newRow.get(colName);
                    Criteria tempCriteria = new Criteria(new Column(tableName, colName), value, SelectQuery.EQUAL);
                    rowCriteria = rowCriteria == null ? tempCriteria : rowCriteria.and(tempCriteria);
                }
                criteria = criteria == null ? rowCriteria : criteria.or(rowCriteria);
            }
            if(criteria != null) {
                if(operation == 2){
                    // Excludes the row being changed so it does not clash with itself.
                    Criteria pkCrit = getPKCriteria(newRow, false);
                    criteria = criteria.and(pkCrit);
                }
                SelectQuery query = new SelectQueryImpl(new Table(tableName));
                query.addSelectColumn(new Column(null, "*").count());
                query.setCriteria(criteria);
                return query;
            }
        }
        return null;
    }
    
    /**
     * ANDs one comparison per primary-key column against the row's value, EQUAL or NOT_EQUAL by
     * the flag; NOT_EQUAL on key (X, Y) gives X<>x AND Y<>y.
     */
    private Criteria getPKCriteria(Row row, boolean equal) throws Exception {
	String tableName = row.getTableName();
	TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
	PrimaryKeyDefinition pkDef = tabDef.getPrimaryKey();
	List columnNameList = pkDef.getColumnList();
	Iterator colNameIterator = columnNameList.iterator();
	Criteria rowCriteria = null;
        int comparator = equal ? SelectQuery.EQUAL : SelectQuery.NOT_EQUAL;
	while(colNameIterator.hasNext()){
	    String colName = (String)colNameIterator.next();
	    Object value = row.get(colName);
	    Criteria tempCriteria = new Criteria(new Column(tableName, colName), value, comparator);
	    rowCriteria = rowCriteria == null ? tempCriteria : rowCriteria.and(tempCriteria);
	}
	return rowCriteria;
    }
    
    /**
     * Fetches current database rows for the union of tables in the old XML and the diff. Per table
     * the keys are those of old XML rows also found in the diff plus those of operation-1 rows in
     * the diff, ORed into one query; tables with neither are not queried. Results are appended
     * into one data object.
     */
    private DataObject getDBDO(DataObject existingXMLDO, DataObject xmlDiffDO) throws Exception {
	DataObject dbDO = DataAccess.constructDataObject();
	HashSet tables = new HashSet(existingXMLDO.getTableNames());
	Iterator iterator = xmlDiffDO.getTableNames().iterator();
	while(iterator.hasNext()){
	    tables.add(iterator.next());
	}
	iterator = tables.iterator();
	while(iterator.hasNext()){
	    String tableName = (String)iterator.next();
	    Criteria criteria = getPKCriteria(existingXMLDO, xmlDiffDO, tableName);
	    Criteria diffCriteria = getPKCriteriaForDiff(xmlDiffDO, tableName);
	    if(diffCriteria != null){
		criteria = criteria == null ? diffCriteria : criteria.or(diffCriteria);
	    }
	    if(criteria != null) {
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(null, "*"));
		query.setCriteria(criteria);
		
                out.log(Level.INFO,"EXECuted SQL in getDBDO fori table {0} is {1}", new Object[]{tableName, RelationalAPI.getInstance().getSelectSQL(query)});
		DataObject tempDO = DataAccess.get(query);
		dbDO.append(tempDO);
	    }
	}
	return dbDO;
    }
    
    /**
     * Primary-key criteria ORed over rows of data that diffDO also holds; null when the table is
     * absent or no row matches. Column objects are built once per key column and reused.
     */
    private Criteria getPKCriteria(DataObject data,DataObject diffDO, String tableName ) throws Exception {
	Criteria criteria = null;
	if(!data.containsTable(tableName)){
	    return null;
	}
	TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
	PrimaryKeyDefinition pkDef = tabDef.getPrimaryKey();
	List columnNameList = pkDef.getColumnList();
	Map columnMap = new HashMap();

	Iterator colNameIterator = columnNameList.iterator();
	while(colNameIterator.hasNext()){
	    String colName = (String)colNameIterator.next();
	    columnMap.put(colName, new Column(tableName, colName));
	}
	Iterator rowIterator = data.getRows(tableName);
	while(rowIterator.hasNext()){
	    Row row = (Row)rowIterator.next();
	    if(diffDO.findRow(row) == null){
		continue;
	    }
	    colNameIterator = columnNameList.iterator();
	    Criteria rowCriteria = null;
	    while(colNameIterator.hasNext()) {
		String colName = (String)colNameIterator.next();
		Object value = row.get(colName);
		Criteria tempCriteria = new Criteria((Column)columnMap.get(colName), value, SelectQuery.EQUAL);
		rowCriteria = rowCriteria == null ? tempCriteria : rowCriteria.and(tempCriteria);
	    }
	    criteria = criteria == null ? rowCriteria : criteria.or(rowCriteria);
	}
	return criteria;
    }
    
    /**
     * Primary-key criteria ORed over the operation-1 rows of the given table in the diff; null
     * when there are none.
     */
    private Criteria getPKCriteriaForDiff(DataObject diffDO, String bTabName) throws Exception{
	Criteria criteria = null;
	List operations = diffDO.getOperations();
	Iterator opIterator = operations.iterator();
	while(opIterator.hasNext()){
	    ActionInfo action = (ActionInfo)opIterator.next();
	    int operation = action.getOperation();
	    Row newRow = action.getValue();
	    if(operation == 1){
		String tableName = newRow.getTableName();
		if(!bTabName.equals(tableName)){
		    continue;
		}
		
		TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
		PrimaryKeyDefinition pkDef = tabDef.getPrimaryKey();
		List columnNameList = pkDef.getColumnList();
		Iterator colNameIterator = columnNameList.iterator();         
		Criteria rowCriteria = null;
		while(colNameIterator.hasNext()){
		    String colName = (String)colNameIterator.next();
		    Object value = newRow.get(colName);
		    Criteria tempCriteria = new Criteria(new Column(tableName, colName), value, SelectQuery.EQUAL);
		    rowCriteria = rowCriteria == null ? tempCriteria : rowCriteria.and(tempCriteria);
		}
		criteria = criteria == null ? rowCriteria : criteria.or(rowCriteria);
	    }
	}
	return criteria;
    }

    /**
     * Undoes an update for one file. Without a backup copy, an added file has its rows removed, a
     * removed file has them added back, and a modified file is left unchanged; otherwise the two
     * files are diffed, with roles chosen by the UpdateOperation property. Any exception is
     * printed and turns into false.
     */
    public boolean revertChanges(String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener,ConfigurationPopulator populator) {
	try{
            out.log(Level.INFO,"revertChanges :: "+fileToBeUpdated);
	    opPreference = UpdateManagerUtil.getPreference(fileToBeUpdated);
	    action = UpdateManagerUtil.getAction(fileToBeUpdated);
	    init(fileToBeUpdated,backupdir);
	    if(isJarFile){
	        return false;
	    }
	    else{
		String fileLocation = fileToBeUpdated;
		File oldFile= new File(System.getProperty("server.dir") + "/" +System.getProperty("backUpDir") + "/" + fileToBeUpdated);
		
		// Without a backup copy the file's data is removed or added back as a whole
		if((action == ADDED || action == REMOVED || action == MODIFIED) && !oldFile.exists()){
		    if(action == ADDED){
                        return removeXml(fileToBeUpdated, doXmlChangeListener);
		    }
                    else if(action == REMOVED) {
                        return addXml(fileToBeUpdated, doXmlChangeListener, populator);
                    }
                    else {
		        return true;
		    }
		}
		else{
                    diffXml(fileLocation, doXmlChangeListener);
		}
            }
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes all rows the file defines, then its ConfFile row. The listener sees the parsed
     * object as existing, null as latest and the delete-only clone as diff, and may veto or
     * replace it.
     */
    public boolean removeXml(String fileToBeUpdated, PrePostDOXMLChange doXmlChangeListener) throws Exception{
	Xml2DoConverter xmlToDo=new Xml2DoConverter();
        Map patternValues = getPatternValues(fileToBeUpdated);
	DataObject data = xmlToDo.transform((new File(new File(System.getProperty("server.dir") + "/" + fileToBeUpdated).getAbsolutePath())).toURL(), true, patternValues);
        // The clone has its pending operations cleared and every row deleted, so it holds only
        // delete operations while the parsed object stays intact for the listener.
        DataObject newDO = (DataObject)data.clone();
        ((WritableDataObject)newDO).clearOperations();
        Iterator iterator = newDO.getRows(null);
        while(iterator.hasNext()) {
            newDO.deleteRow((Row)iterator.next());
        }

        DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
	notifyObj.setExistingXMLDO(data);
	notifyObj.setLatestXMLDO(null);
	notifyObj.setXMLDiffDO(newDO);

	if(!doXmlChangeListener.preInvoke(fileToBeUpdated, notifyObj)) {
	    return false;
	}
	else {
	    newDO = notifyObj.getXMLDiffDO();
	}
	
	out.log(Level.INFO,"xmlDiffDO :: "+newDO);
	DataObject commitedDO = DataAccess.update(newDO);
        doXmlChangeListener.postInvoke(fileToBeUpdated, commitedDO);
        // Runs after postInvoke; the ConfFile row is matched by a URL ending with the path.
        DataAccess.delete("ConfFile", new Criteria(new Column("ConfFile", "URL"), "*"+fileToBeUpdated, Criteria.LIKE));
        return true;
    }
}
