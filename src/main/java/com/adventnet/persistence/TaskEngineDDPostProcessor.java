/*
 * Runs during an install to widen several metadata columns and to register TaskEngine as a module
 * and an application in the database. install initializes UpdateManagerUtil and stops early if
 * initializeMicKey returns false. Otherwise one connection and one Statement are opened, and
 * updateChanges hands them first to updateMetaDDChanges and then to updateTEDDChanges. Each raw
 * SQL string goes through getDBSpecificSQL before it runs. getColumnID, getNextID and setMaxSize
 * share the same Statement, so each query result is read before the next statement executes.
 * install always calls PersistenceInitializer.stopDB in its finally block, and revert does
 * nothing.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * This is for changing few column sizes and registering the TaskEngine module
 */
public class TaskEngineDDPostProcessor implements PrePostProcessInterface {
	
    public String getErrorMsg() {
        return "Error occured...";
    }

	public Object[] getFilesToModify() {
		return null;
	}

	public boolean isFilesToBeBackedUp() {
		return true;
	}

	public int install(Properties buildEntry) {
		int returnVal = 1;
		try {
			System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.INSTALL));
			UpdateManagerUtil.init(buildEntry);
			
			// When initializeMicKey returns false, the method returns 1 without making changes,
			// but the finally block still calls stopDB.
			if(!UpdateManagerUtil.initializeMicKey()) {
				return 1;
			}
			System.out.println("Entering into :: TaskEngineDDPostProcessor :: install");
			updateChanges(UpdateManagerUtil.INSTALL);
		} catch(Exception e) {
			e.printStackTrace();
			// Any exception, including one rethrown from updateChanges, gives 9; by then
			// updateChanges has already closed the connection.
			returnVal = 9;
		} finally {
			// Failures of stopDB are ignored, so they cannot change the return value.
			try {PersistenceInitializer.stopDB();} catch(Exception e) {}
		}
		System.out.println("Returning from :: TaskEngineDDPostProcessor :: install");
		return returnVal;
	}
	
	private void updateChanges(int operation) throws Exception {
		
		RelationalAPI relAPI = RelationalAPI.getInstance();
		java.sql.Connection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		
		// Metadata column changes run before the TaskEngine registration, both on the same
		// Statement. Exceptions are printed and then rethrown to install.
		try {
			con = relAPI.getConnection();
			stmt = con.createStatement();
			updateMetaDDChanges(operation, stmt, rs);
			updateTEDDChanges(operation, stmt, rs);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(rs != null) 
				rs.close();
			if(stmt != null)
				stmt.close();
			if(con != null)
				con.close();
		}
	}

	/**
	 * Writes the new size into ColumnDetails.MAX_SIZE for the column that getColumnID finds. For
	 * example, COLUMN_NAME of ColumnDetails gets 150, matching the ALTER just executed.
	 */
	private void setMaxSize(java.sql.Statement stmt, java.sql.ResultSet rs, String tableName, String columnName, int maxsize) throws Exception {
		int COLUMN_ID = getColumnID(stmt, rs, tableName, columnName);
		String sql = "UPDATE `ColumnDetails` SET `MAX_SIZE` = "+maxsize+" WHERE `COLUMN_ID` = "+COLUMN_ID;
		sql = UpdateManagerUtil.getDBSpecificSQL(sql);
		System.out.println("SQL :: "+sql);
		stmt.executeUpdate(sql);
	}

	/**
	 * Joins ColumnDetails to TableDetails on TABLE_ID and returns the first COLUMN_ID for the
	 * given table and column names. With no match it returns -1, and setMaxSize then updates rows
	 * where COLUMN_ID is -1.
	 */
	private int getColumnID(java.sql.Statement stmt, java.sql.ResultSet rs, String tableName, String columnName) throws Exception {
		String sql = "SELECT `a`.`COLUMN_ID` FROM `ColumnDetails` AS `a` INNER JOIN `TableDetails` AS `b` ON `a`.`TABLE_ID` = `b`.`TABLE_ID` WHERE `b`.`TABLE_NAME` = '"+tableName+"' AND `a`.`COLUMN_NAME` = '"+columnName+"'";
		sql = UpdateManagerUtil.getDBSpecificSQL(sql);
		rs = stmt.executeQuery(sql);
		if(rs.next()) 
			return rs.getInt(1);
		return -1;
	}
	
	/**
	 * Only INSTALL does anything here. Each ALTER widens one column and is followed by setMaxSize
	 * with the same length, so the metadata rows hold 150 for COLUMN_NAME, DISPLAY_NAME and
	 * NAME_COLUMN, 250 for GENERATOR_NAME, and 255 for DEFAULT_VALUE and AllowedValues.VALUE.
	 */
	public void updateMetaDDChanges(int operation, java.sql.Statement stmt, java.sql.ResultSet rs) throws Exception {
		String sql = null;
		if(operation == UpdateManagerUtil.INSTALL) {
			sql = "ALTER TABLE `ColumnDetails` MODIFY `COLUMN_NAME` VARCHAR(150) NOT NULL";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: "+sql);
			stmt.execute(sql);
			setMaxSize(stmt, rs, "ColumnDetails", "COLUMN_NAME", 150);
			
			sql = "ALTER TABLE `ColumnDetails` MODIFY `DISPLAY_NAME` VARCHAR(150)";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: "+sql);
			stmt.execute(sql);
			setMaxSize(stmt, rs, "ColumnDetails", "DISPLAY_NAME", 150);

			sql = "ALTER TABLE `ColumnDetails` MODIFY `NAME_COLUMN` VARCHAR(150)";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: "+sql);
			stmt.execute(sql);
			setMaxSize(stmt, rs, "ColumnDetails", "NAME_COLUMN", 150);
			
			sql = "ALTER TABLE `ColumnDetails` MODIFY `GENERATOR_NAME` VARCHAR(250)";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: "+sql);
			stmt.execute(sql);
			setMaxSize(stmt, rs, "ColumnDetails", "GENERATOR_NAME", 250);
			
			sql = "ALTER TABLE `ColumnDetails` MODIFY `DEFAULT_VALUE` VARCHAR(255)";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: "+sql);
			stmt.execute(sql);
			setMaxSize(stmt,rs, "ColumnDetails", "DEFAULT_VALUE", 255);

			sql = "ALTER TABLE `AllowedValues` MODIFY `VALUE` VARCHAR(255) NOT NULL";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: "+sql);
			stmt.execute(sql);
			setMaxSize(stmt,rs, "AllowedValues", "VALUE", 255);
		}
	}
	
	/**
	 * Returns MAX(column) + 1, so a maximum of 12 gives 13. On an empty table MAX is SQL NULL,
	 * getInt yields 0, and the result is 1.
	 */
	private int getNextID(String tableName, String columnName, Statement stmt, ResultSet rs) throws Exception {
		String sql = "SELECT MAX(`"+columnName+"`) FROM `"+tableName+"`";
		sql = UpdateManagerUtil.getDBSpecificSQL(sql);
		rs = stmt.executeQuery(sql);
		rs.next();
		return rs.getInt(1)+1;
	}

	private void updateTEDDChanges(int operation, java.sql.Statement stmt, java.sql.ResultSet rs) throws Exception {
		String sql = null;
		
		if(operation == UpdateManagerUtil.INSTALL) {
			
			//Insert a new module in module table
			int moduleID = getNextID("Module", "MODULE_ID", stmt, rs);
			// The module order comes from the TaskEngine row in server.home/conf/module.xml, so
			// that file must contain such a row; the new ID was taken from the Module table just
			// above.
			DataObject dobj = Xml2DoConverter.transform(System.getProperty("server.home")+"/conf/module.xml");
			Row row = dobj.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), "TaskEngine", Criteria.EQUAL));
			int moduleOrder = ((Integer)row.get("MODULEORDER")).intValue();
			System.out.println("MODULEORDER "+moduleOrder);
			sql = "INSERT INTO `Module` (MODULE_ID, MODULEORDER, MODULENAME) VALUES ("+moduleID+", "+moduleOrder+", 'TaskEngine')";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			stmt.execute(sql);

			// The application ID is computed the same way, from SB_Applications.
			int applID = getNextID("SB_Applications", "APPL_ID", stmt, rs);
			sql = "INSERT INTO `SB_Applications` (`APPL_ID`, `APPL_NAME`) VALUES ("+applID+", 'TaskEngine')";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			stmt.execute(sql);

			// Points the listed tables at the TaskEngine application row inserted above. Unlike
			// the other statements, this one runs as written, without getDBSpecificSQL.
			String changeModule = "UPDATE TableDetails SET APPL_ID = (SELECT APPL_ID FROM SB_Applications WHERE APPL_NAME = 'TaskEngine') "
				                  + "WHERE TABLE_NAME IN('Schedule', 'Periodic', 'Calendar', 'Composite', 'Task_Input', 'Default_Task_Input', 'Schedule_Audit')";
			stmt.execute(changeModule);
			// Five named constraints, two on Scheduled_WorkFlow, two on Task_Input and one on
			// Default_Task_Input, each go through a fresh AlterTableQueryImpl built with code 7
			// and passed to DataAccess.alterTable with false.
			AlterTableQuery deleteFK = new AlterTableQueryImpl("Scheduled_WorkFlow",7);
			deleteFK.setConstraintName("ScheduledWorkFlow_FK1");
			DataAccess.alterTable(deleteFK, false);
			deleteFK = new AlterTableQueryImpl("Scheduled_WorkFlow",7);
			deleteFK.setConstraintName("ScheduledWorkFlow_FK4");
			DataAccess.alterTable(deleteFK, false);
			AlterTableQuery delTaskInput_FK1 = new AlterTableQueryImpl("Task_Input",7);
	        delTaskInput_FK1.setConstraintName("Task_Input_FK1");
			DataAccess.alterTable(delTaskInput_FK1, false);
			AlterTableQuery delTaskInput_FK2 = new AlterTableQueryImpl("Task_Input",7);
	        delTaskInput_FK2.setConstraintName("Task_Input_FK2");
			DataAccess.alterTable(delTaskInput_FK2, false);
			AlterTableQuery delDefault_Task_Input_FK2 = new AlterTableQueryImpl("Default_Task_Input",7);
			delDefault_Task_Input_FK2.setConstraintName("Default_Task_Input_FK2");
			DataAccess.alterTable(delDefault_Task_Input_FK2, false);
			
		}
	}
	/**
	 * Revert leaves the database unchanged and returns 1.
	 */
	public int revert(Properties buildEntry) {
		return 1;
	}
}
