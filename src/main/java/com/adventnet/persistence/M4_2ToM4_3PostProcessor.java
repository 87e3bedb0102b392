/*
 * Runs as an upgrade post-processor that migrates the WorkEngine schema in place. It creates
 * tables from the new data dictionary and copies rows from the old numeric tables into their
 * integral counterparts, registering each copied ID in Integral_Expressions. It then rebuilds
 * Group_Count and Start_End_Count through a temporary backup table, drops or empties the old
 * tables, re-creates several foreign keys and re-registers the listed personalities. install
 * drives one run: it initializes through UpdateManagerUtil, loads DVH, runs updateWorkEngine and
 * stops the database in every case. The helpers share conn, relapi, dd and persURL, which only
 * updateWorkEngine assigns, so they work only when called from inside it.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.xml.sax.SAXException;

/**
 * Instance fields carry state for a single install run; the static tables describe which old
 * tables map to which new ones and how each old table is disposed of.
 */
public class M4_2ToM4_3PostProcessor implements PrePostProcessInterface {
 
	/**
	 * Stays null unless a migration step throws, in which case install stores that exception's
	 * message here.
	 */
	String				errorMsg	= null;
	/**
	 * persURL, dd, conn and relapi are all null until updateWorkEngine sets them.
	 */
	URL persURL = null;
	DataDictionary dd = null;

	Connection conn = null;
	RelationalAPI relapi = null;
	public static final String DELETETABLE = "DELETETABLE";
	public static final String DELETEROW = "DELETEROW";
	/**
	 * Maps each old table name to its replacement; copyTables, deleteTables and updatePidxTable
	 * all walk its keys, in Hashtable order rather than the order listed below.
	 */
	static Hashtable tableModHash = new Hashtable();
	/**
	 * Must hold every key of tableModHash: deleteTables calls equals on the looked-up value, so a
	 * missing key would throw NullPointerException.
	 */
	static Hashtable deleteBehaviour;
	/**
	 * Personality names removed by deletePersonality before the tables change and re-added from
	 * the new configuration file by addPersonality.
	 */
	static List modifyPersList;
	public static String module = "WorkEngine";
    public static String backUpDir=null;
	
  static{
  	
  	tableModHash.put("Numeric_Variables","Integral_Variables");
  	tableModHash.put("Numeric_Template_Vars","Integral_Template_Vars");
  	tableModHash.put("Num_Expr_To_Num","Int_Expr_To_Int");
  	tableModHash.put("Num_DataObj_Expr","Int_DataObj_Expr");
  	tableModHash.put("Num_Obj_Expr","Int_Obj_Expr");
  	tableModHash.put("Numeric_DataObj_Vars","Integral_DataObj_Vars");
  	tableModHash.put("Numeric_Row_Count","Integral_Row_Count");
  	tableModHash.put("Numeric_Agg_Vars","Integral_Agg_Vars");
  	tableModHash.put("Str_Deriv_Num_Vars","Str_Deriv_Int_Vars");
  	tableModHash.put("Num_Expr_Opr_Expr","Int_Expr_Opr_Expr");
  	tableModHash.put("Num_Expr_Opr_Const","Int_Expr_Opr_Const");
  	tableModHash.put("Num_Const_Opr_Expr","Int_Const_Opr_Expr");
  	
  	deleteBehaviour = new Hashtable();
  	deleteBehaviour.put("Numeric_Variables",DELETETABLE);
  	deleteBehaviour.put("Numeric_Template_Vars",DELETETABLE);
  	deleteBehaviour.put("Num_Expr_To_Num",DELETETABLE);
  	deleteBehaviour.put("Num_DataObj_Expr",DELETETABLE);
  	deleteBehaviour.put("Num_Obj_Expr",DELETETABLE);
  	deleteBehaviour.put("Numeric_DataObj_Vars",DELETETABLE);
  	deleteBehaviour.put("Numeric_Row_Count",DELETETABLE);
  	deleteBehaviour.put("Numeric_Agg_Vars",DELETETABLE);
  	deleteBehaviour.put("Str_Deriv_Num_Vars",DELETETABLE);
  	deleteBehaviour.put("Num_Expr_Opr_Expr",DELETEROW);
  	deleteBehaviour.put("Num_Expr_Opr_Const",DELETEROW);
  	deleteBehaviour.put("Num_Const_Opr_Expr",DELETEROW);
  	
  	
  	modifyPersList = new ArrayList();
  	modifyPersList.add("NumericExpressions_Pers");
  	modifyPersList.add("StringExpressions_Pers");
  	modifyPersList.add("TimeExpressions_Pers");
  	modifyPersList.add("BooleanExpressions_Pers");
  	modifyPersList.add("Pattern_Expr_Pers");
  	modifyPersList.add("Views_Pers");  
  	modifyPersList.add("TaskTemplate_Pers");
  }
  
	/**
	 * Returns the message of the exception that made install return 5, or null.
	 */
	public String getErrorMsg() { 
		return errorMsg; 
	}
		
	/**
	 * Returns null, so no files are named for modification.
	 */
	public Object[] getFilesToModify() { 
		return null;
	}
	
	/**
	 * Return <code>true</code> if the files to be modified needs to backed up.
	 * Return <code>false</code> if the files to be modified needs not be backed up.
	 * Back up is started before calling <code>install()</code> or <code>revert()</code> based on the action.
	 */
	public boolean isFilesToBeBackedUp(){
		return true;
	}

	
	/**
	 * @param options
	 * @return -1 - Field Missing
	 *          0 - error
	 *          1 - success
	 *          2 - Feature Restart Needed
	 *          3 - Server Restart Needed
	 *          4 - NA(skipped)
	 *          5 - need to check the error log 
	 */
   	public int install(Properties options){
    		System.out.println("Entering Into WorkEngine Post Installer");
    		int returnVal = -1;
    		try{
			// A false result from initialization ends the run as a success (1) with no migration
			// done; an exception there returns 5 instead.
			if(!UpdateManagerUtil.initializeForInstall(options)){
				return 1;
			}
    		}catch(Exception e){
    			e.printStackTrace();
    			return 5;
    		}
    		
		try{	
			// DVH loading has to finish before updateWorkEngine, which reads and writes data
			// through DataAccess.
			loadDynamicValueHandlers();
    			updateWorkEngine(); 
    			returnVal = 1;
		}catch(Exception e){
			e.printStackTrace();
			returnVal= 5;
			errorMsg=e.getMessage();
		}finally{
			try{
				UpdateManagerUtil.stopDB();
			}catch(Exception e){}
		}
		return returnVal;
	  } 

	/**
	 * Initialize All DVH before calling install
	 *
	 */
  public void loadDynamicValueHandlers() throws Exception{
  		UpdateManagerUtil.loadAllDVH();
  }
  
  
  
	private void updateWorkEngine() throws Exception{
	  	// Both configuration paths are built from the server.home system property, so the property
	  	// must be set before install runs.
	  	File f = new File(System.getProperty("server.home") + "/conf/WorkEngine/data-dictionary.xml");
		URL dUrl  =f.toURL();
	
		 f = new File(System.getProperty("server.home") + "/conf/WorkEngine/personality-configuration.xml");
		 persURL = f.toURL();
	
		System.out.println(dUrl);
		System.out.println(persURL);
		relapi = RelationalAPI.getInstance();
		
		try{
		conn = relapi.getConnection();
		
		// dd is parsed from the new data dictionary file and supplies the target definitions; the
		// current definitions come from MetaDataUtil.
		dd = DataModelUpdateUtil.getDataDictionary(dUrl);
		  
		
		// Order matters: target tables must exist before rows are copied into them, personalities
		// are removed before tables are rebuilt, source tables are dropped or emptied only after
		// every copy, and personalities are added last because that step also rewrites
		// Expressions_PIDX.
		addTables();
		copyTables();
		
		deletePersonality();
		modifyTables();
		deleteTables();
		
		modifyWorkflowStatementsDD();
		modifyForeignKeyDefinition();
		addPersonality();	
	 }finally{
		 // The connection opened above is closed whether or not a step fails.
		 conn.close();
	 }
	
  	  	
  	}
	
	/**
	 * Each listed foreign key is looked up in the new data dictionary, dropped from its table,
	 * then re-added with the new definition's columns, constraint and bidirectional flag.
	 */
	private void modifyForeignKeyDefinition() throws MetaDataException, DataAccessException, SQLException{
		/**
		 * re-creating the listed foreign keys from the new data dictionary
		 */
		
		Hashtable fkHash = new Hashtable(); 
		fkHash.put("Integral_Template_Vars_FK2","Integral_Template_Vars");
		fkHash.put("String_Template_Vars_FK2","String_Template_Vars");
		fkHash.put("Time_Template_Vars_FK2","Time_Template_Vars");
		fkHash.put("Boolean_Template_Vars_FK2","Boolean_Template_Vars");
		fkHash.put("Update_Index_Vars_FK2","Update_Index_Vars");
		fkHash.put("Pattern_Template_Vars_FK2","Pattern_Template_Vars");
		fkHash.put("Trans_Closure_Weight_Expr_FK2","Trans_Closure_Weight_Expr");
		
		Enumeration enu = fkHash.keys();
		while(enu.hasMoreElements()){
			String foreignKeyName = (String) enu.nextElement();
			String tableName = (String) fkHash.get(foreignKeyName);
			TableDefinition td = dd.getTableDefinitionByName(tableName);
			ForeignKeyDefinition fkd=td.getForeignKeyDefinitionByName(foreignKeyName);
			
			deleteForeignKey(tableName, fkd);
			
			addForeignKey(tableName,fkd);
		}
	}
	
	/**
	 * Works on the current Workflow_Statements definition from MetaDataUtil: FK2 is dropped and
	 * re-added as bidirectional, FK3 is dropped and re-added with its constraint set to 2.
	 */
	private void modifyWorkflowStatementsDD() throws MetaDataException, DataAccessException, SQLException{
		/**
		 * changing bidirectional configuration of workflow Statements
		 */
		 
		String tableName="Workflow_Statements";
		TableDefinition td=MetaDataUtil.getTableDefinitionByName(tableName);
		ForeignKeyDefinition fkdBidirectional=td.getForeignKeyDefinitionByName("Workflow_Statements_FK2");
		System.out.println("fkd1:"+fkdBidirectional);
		
		
		deleteForeignKey(tableName, fkdBidirectional);
		fkdBidirectional.setBidirectional(true);
		addForeignKey(tableName,fkdBidirectional);
		
		/**
		 * Changing delete behavior configuration of workflow Statements
		 */
		ForeignKeyDefinition fkdConstraint=td.getForeignKeyDefinitionByName("Workflow_Statements_FK3");
		System.out.println("fkd2:"+fkdConstraint);
		
		deleteForeignKey(tableName, fkdConstraint);
		fkdConstraint.setConstraints(2);
		addForeignKey(tableName,fkdConstraint);
		
		
	}
	
	
	/**
	 * Any failure while running the single drop query is rethrown as DataAccessException, with the
	 * failing query printed first.
	 */
	private void deleteForeignKey(String tableName, ForeignKeyDefinition fkd) throws DataAccessException, SQLException {
		// 7: drop foreign key
		AlterTableQueryImpl alq = new AlterTableQueryImpl(tableName, 7);
		alq.setConstraintName(fkd.getName());
		List list = new ArrayList();
		list.add(alq);
		try {
			DataModelUpdateUtil.executeAlterTableQueries(list, new DefaultDDChangeListener(), true);
		} catch (Exception e) {
			System.out.println("Probelm while executing Alter Table Query [" + alq + "]");
			throw new DataAccessException("Problem while Alter Table Query", e);
		}

	}
	
	/**
	 * Rebuilds the foreign key from its definition and runs it as a single alter query, wrapping
	 * failures in DataAccessException.
	 */
	private void addForeignKey(String tableName,ForeignKeyDefinition fkd) throws DataAccessException, SQLException{
		List local = new ArrayList();
		List refer = new ArrayList();
		// 6: add foreign key
		AlterTableQueryImpl alq = new AlterTableQueryImpl(tableName, 6);
		alq.setConstraintName(fkd.getName());
		alq.setFKConstraint(fkd.getConstraints());
		alq.setBidirectional(fkd.isBidirectional());
		alq.setFKMasterTableName(fkd.getMasterTableName());
		List fkColumns = fkd.getForeignKeyColumns();
		// local and refer are filled in step, so the i-th local column references the i-th
		// referenced column.
		for (int i = 0; i < fkColumns.size(); i++) {
			ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition) fkColumns.get(i);
			local.add(fkcd.getLocalColumnDefinition().getColumnName());
			refer.add(fkcd.getReferencedColumnDefinition().getColumnName());
		}
		alq.setFKLocalColumns(local);
		alq.setFKReferenceColumns(refer);

		List list = new ArrayList();
		list.add(alq);
		try {
			DataModelUpdateUtil.executeAlterTableQueries(list, new DefaultDDChangeListener(), true);
		} catch (Exception e) {
			System.out.println("Probelm while executing Alter Table Query [" + alq + "]");
			throw new DataAccessException("Problem while Alter Table Query", e);
		}
	}
	
	/**
	 * Creates every listed table from the new data dictionary under the WorkEngine module;
	 * Integral_Expressions must be among them because the copy steps insert into it.
	 */
	public void addTables() throws DataAccessException, SQLException{
		List tableList = new ArrayList();
		
		tableList.add("Integral_Expressions");
		tableList.add("Integral_Variables");
		tableList.add("Integral_Template_Vars");
		tableList.add("Int_Expr_To_Int");
		tableList.add("Int_DataObj_Expr");
		tableList.add("Int_Obj_Expr");
		tableList.add("Integral_DataObj_Vars");
		tableList.add("Integral_Row_Count");
		tableList.add("Integral_Agg_Vars");
		tableList.add("Str_Deriv_Int_Vars");
		
		
		tableList.add("Decimal_Expressions");
		tableList.add("Decimal_Variables");
		tableList.add("Decimal_Template_Vars");
		tableList.add("Num_Expr_Opr_Decimal");
		tableList.add("Num_Decimal_Opr_Expr");
		tableList.add("Decimal_Expr_To_Dc");
		tableList.add("Decimal_DataObj_Expr");
		tableList.add("Decimal_Obj_Expr");
		tableList.add("Decimal_DataObj_Vars");
		tableList.add("Decimal_Agg_Vars");
		
		tableList.add("Bool_Num_Comp_Decimal");
		tableList.add("Bool_Decimal_Dataobj_Expr");

		tableList.add("Int_Expr_Opr_Expr");
		tableList.add("Int_Expr_Opr_Const");
		tableList.add("Int_Const_Opr_Expr");
	 
		for(int i=0;i<tableList.size();i++){
			String tableName = (String)tableList.get(i);
			TableDefinition td=dd.getTableDefinitionByName(tableName);
			DataAccess.createTable(module ,td);	
		}

	}

	/**
	 * For each old-to-new pair, the source rows' IDs go into Integral_Expressions first, then the
	 * whole source table is copied into its replacement.
	 */
	private void copyTables() throws SQLException{
		Enumeration enu = tableModHash.keys();
		while(enu.hasMoreElements()){
			String sourceTable = (String) enu.nextElement();
			String destinationTable = (String) tableModHash.get(sourceTable);
			System.out.println("s:"+sourceTable + "\nd:" + destinationTable);
			copyToIntegralExpressionsTable(sourceTable);
			copyTable(sourceTable,destinationTable);
		}
	}
	
	private void copyTable(String sourceTable,String destinationTable) throws SQLException{
		// Select * copies by column position, so the destination must have the same number and
		// order of columns as the source; for example Numeric_Variables rows go straight into
		// Integral_Variables.
		String sql = "insert into `" + destinationTable + "` Select * from `" + sourceTable+"`";
		// Quoting is adjusted for the database before execution, since the statement is written
		// with backticks.
		sql = getDBSpecificSQL(sql);
		relapi.execute(conn,sql);
	}
	
	private void copyToIntegralExpressionsTable(String sourceTable) throws SQLException{
		String sql = null;
		// Group_Count and Start_End_Count keep their ID in NUMERIC_EXPR_ID, while the tableModHash
		// sources use NUMERIC_EXPRESSION_ID; only modifyTables passes those two names.
		if(sourceTable.equals("Group_Count") ||sourceTable.equals("Start_End_Count") ){
			sql = "insert into `Integral_Expressions` select `" + sourceTable + "`.`NUMERIC_EXPR_ID` from `" +sourceTable +"`";		
		}
		else{
			sql = "insert into `Integral_Expressions` select `" + sourceTable + "`.`NUMERIC_EXPRESSION_ID` from `" +sourceTable +"`";
		}
		sql = getDBSpecificSQL(sql);
		relapi.execute(conn,sql);
	}
	
	/**
	 * Rebuilds Group_Count and Start_End_Count under their new definitions while keeping their
	 * rows.
	 */
	private void modifyTables() throws Exception{
		List tableList = new ArrayList();
		tableList.add("Group_Count");
		tableList.add("Start_End_Count");
		
		for(int i=0;i<tableList.size();i++){
			String tableName = (String)tableList.get(i);
			// The backup name adds the suffix bck, e.g. Group_Count becomes Group_Countbck.
			String destTableName = tableName + "bck";
			// The backup is created from the current definition, so it matches the old table's
			// columns and can take its rows through Select *.
			TableDefinition td = changeTableName(MetaDataUtil.getTableDefinitionByName(tableName),destTableName);
			DataAccess.createTable(module ,td);	
			copyToIntegralExpressionsTable(tableName);
			copyTable(tableName,destTableName);
			
			
			// After the rows are saved, the old table is dropped and re-created from the new data
			// dictionary, the rows copied back and the backup dropped; the copy back again relies
			// on matching column positions.
			DataAccess.dropTable(tableName);
			td=dd.getTableDefinitionByName(tableName);
			DataAccess.createTable(module ,td);	
			
			copyTable(destTableName,tableName);
			DataAccess.dropTable(destTableName);
			
		}
	
	}
	
	/**
	 * Builds a definition named newTableName from tabDef's description, columns and primary key,
	 * renaming generator and primary key names so they do not clash with the original table's.
	 */
	public TableDefinition changeTableName(TableDefinition tabDef,String newTableName) throws Exception{
		TableDefinition newTabDef = new TableDefinition();
		
		newTabDef.setTableName(newTableName);
		newTabDef.setDescription(tabDef.getDescription());
		newTabDef.setDisplayName(newTableName);
		
		List columnList = tabDef.getColumnList();
		for(Iterator columnIterator = columnList.iterator();columnIterator.hasNext();){
			ColumnDefinition columnDef = (ColumnDefinition) columnIterator.next();
			//Change Unique Generator Name
			UniqueValueGeneration uvg = columnDef.getUniqueValueGeneration();
			if(uvg != null){
				String uvgName = uvg.getGeneratorName();
				// Keeps the text from the last dot onward: a generator such as Group_Count.ID
				// becomes Group_Countbck.ID; a name with no dot makes substring(-1) throw
				// StringIndexOutOfBoundsException.
				uvgName = newTableName + uvgName.substring(uvgName.lastIndexOf("."));
				uvg.setGeneratorName(uvgName);
				columnDef.setUniqueValueGeneration(uvg);
			}
			newTabDef.addColumnDefinition(columnDef);
		}
		
		//Change the PrimaryKeyDefinition's Constrain Name
		PrimaryKeyDefinition pkDef = tabDef.getPrimaryKey();
		String pkCon = pkDef.getName();
		// Keeps the text from the last underscore onward, so a constraint such as Group_Count_PK
		// becomes Group_Countbck_PK.
		pkCon = newTableName + pkCon.substring(pkCon.lastIndexOf("_"));
		pkDef.setName(pkCon);
		newTabDef.setPrimaryKey(pkDef);
		return newTabDef;
	}
	
	
	
	/**
	 * DELETETABLE tables are dropped outright; DELETEROW tables are kept but emptied.
	 */
	private void deleteTables() throws DataAccessException, SQLException{
		Enumeration enu = tableModHash.keys();
		while(enu.hasMoreElements()){
			String tableName = (String) enu.nextElement();
			if(deleteBehaviour.get(tableName).equals(DELETETABLE)){
				DataAccess.dropTable(tableName);
			}
			else if(deleteBehaviour.get(tableName).equals(DELETEROW)){
				deleteTableRows(tableName);
			}
		}
	}
	
	/**
	 * Removes every row in a single statement; the table itself remains.
	 */
	private void deleteTableRows(String destinationTable) throws SQLException{
		String sql = "delete from `" + destinationTable + "`";
		sql = getDBSpecificSQL(sql);
		relapi.execute(conn,sql);

	}


	/**
	 * updatePidxTable runs first so Expressions_PIDX refers to the new tables before the
	 * personalities are added.
	 */
	private void addPersonality() throws DataAccessException , SAXException, Exception{
		updatePidxTable();
		System.out.println(persURL);
		// Parses the new personality configuration file into a DataObject, applying the pattern
		// values for that file.
		DataObject persObject = Xml2DoConverter.transform(persURL,false,XML2DOUpdater.getPatternValues("WorkEngine/personality-configuration.xml"));
		List tableList = new ArrayList();
		tableList.add("PersonalityConfiguration");
		tableList.add("ConstituentTable");
		
		
		DataObject tempObject = DataAccess.constructDataObject();
		
		// For each listed personality, the PersonalityConfiguration row with that name and its
		// related ConstituentTable rows are extracted, cloned and merged into tempObject, so one
		// add call registers them all.
		for (int i=0;i <modifyPersList.size();i++){
			Criteria criteria = new Criteria(new Column("PersonalityConfiguration","PERSONALITYNAME"),modifyPersList.get(i),Criteria.EQUAL);
			Row row = persObject.getRow("PersonalityConfiguration", criteria);
			System.out.println("daO_sub1:"+persObject.getDataObject (tableList, row));
			tempObject.merge((DataObject)persObject.getDataObject(tableList,row).clone());
			System.out.println("tempObject:"+tempObject);			
	
		}
		
	
		DataObject finalObject = DataAccess.constructDataObject();
		finalObject.append(tempObject);
		System.out.println("finalobject: " + finalObject);	 
		PersonalityConfigurationUtil.addPersonalities(module,finalObject);
		
	}
	
	
	/**
	 * Removes the listed personalities one by one.
	 */
	private void deletePersonality() throws DataAccessException, SAXException, IOException{
		for(int i=0;i<modifyPersList.size();i++){
			PersonalityConfigurationUtil.removePersonality((String)modifyPersList.get(i));
		}
	}
	
	
	/**
	 * Repoints Expressions_PIDX at the new tables and gives the affected expressions a matching
	 * Integral_Expressions entry.
	 */
	private void updatePidxTable() throws DataAccessException{
		
		List tableList = new ArrayList();
		tableList.add("Integral_Variables");
		tableList.add("Integral_Template_Vars");
		tableList.add("Int_Expr_To_Int");
		tableList.add("Int_DataObj_Expr");
		tableList.add("Int_Obj_Expr");
		tableList.add("Integral_DataObj_Vars");
		tableList.add("Integral_Row_Count");
		tableList.add("Integral_Agg_Vars");
		tableList.add("Str_Deriv_Int_Vars");		
		tableList.add("Group_Count");
		tableList.add("Start_End_Count");
		
		String pidxTable = "Expressions_PIDX";
		String pidxTable_tableName = "TABLE_NAME";
		
		// Each row naming an old table is updated in place to the new name, e.g. (5,
		// Numeric_Variables) becomes (5, Integral_Variables).
		Enumeration enu = tableModHash.keys();
		while(enu.hasMoreElements()){
			String sTableName = (String) enu.nextElement();
			String dTableName = (String) tableModHash.get(sTableName);
			
			UpdateQuery query = new UpdateQueryImpl(pidxTable);
			Criteria criteria = new Criteria(new Column(pidxTable,pidxTable_tableName),sTableName,Criteria.EQUAL);
			query.setCriteria(criteria);
			query.setUpdateColumn(pidxTable_tableName,dTableName);
			DataAccess.update(query);	
		}		
		
		// Runs after the renaming, so the IN list of new names plus Group_Count and
		// Start_End_Count finds the updated rows.
		Criteria cr = new Criteria(new Column(pidxTable,pidxTable_tableName),tableList.toArray(),Criteria.IN);
		DataObject cacheObject = DataAccess.get(pidxTable ,cr);
		DataObject dataObject = DataAccess.constructDataObject();
		
		Iterator itr = cacheObject.getRows(pidxTable);
		// Each matching row gains a second row with the same EXPRESSION_ID and TABLE_NAME
		// Integral_Expressions; for the example above, (5, Integral_Expressions) is added.
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			Row newRow = new Row(pidxTable);
			newRow.set("EXPRESSION_ID",row.get("EXPRESSION_ID"));
			newRow.set("TABLE_NAME","Integral_Expressions");
			
			dataObject.addRow(newRow);
		}
		
		DataAccess.add(dataObject);
		
	}
	/**
	 * When the configured DBName equals postgres in any case, every backtick becomes a double
	 * quote, so `Group_Count` becomes "Group_Count"; other databases get the text unchanged.
	 */
	private String getDBSpecificSQL(String sql){
		if(PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("postgres")){
			sql=sql.replaceAll("`","\"");
		}
		return sql;
	 }
	/**
	 * Returns 1 without undoing any migration step.
	 */
	public int revert(Properties properties) {
			return 1;
	}

}
