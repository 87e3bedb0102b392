/*
 * Applies and undoes one upgrade step's changes to the metadata dictionary. install initializes
 * the update utilities, checks the database port, runs initializeForInstall and then updateMetaDD
 * with INSTALL. revert chooses between the inherited install-failure rollback and
 * initializeForRevert, then calls updateMetaDD with REVERT. The JVM system properties
 * UpdateOperation and backUpDir carry state from install to later steps. The inherited
 * errorMessage field and the integer codes 1, 5 and 9 report the outcome.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class M3M4PreProcessor extends DefaultPreProcessor
{
    @Override
    public int install(Properties props)
    {
        // Starts at 1 and is raised to 9 only by a busy port or a metadata failure; a failed init
        // skips this and returns 5 directly.
        int returnVal = 1;

        try
        {
            UpdateManagerUtil.init(props);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 5;
        }

		//Checking DBPort
		try
        {
            // A busy port does not stop the install here; it only records the message and code 9.
            // initializeForInstall checks the port again, and if that check throws, the catch
            // below keeps this message because returnVal is already 9.
            UpdateManagerUtil.isDBPortFree();
        }
        catch(Exception e)
        {
			errorMessage = "DBPort is already in use. Hence free the port.";
			returnVal = 9;
        }

        try
        {
			if(!initializeForInstall(props))
			{
				// A false result ends the install without touching the metadata. It returns 1, or
				// 9 if the port check failed.
				return returnVal;
			}

            // updating the changes to MetaData Dictionary
            updateMetaDD(UpdateManagerUtil.INSTALL);
        }
        catch(Exception e)
        {
            e.printStackTrace();
			// Keeps the earlier port message instead of overwriting it, so the first cause is the
			// one reported.
			if(returnVal != 9)
			{
				errorMessage = "Error Occurred while Update MetaDD Changes";
			}
            returnVal = 9;
        }

        System.out.println("Returning from :: M3M4PreProcessor :: install");
        return returnVal;
    }


    /**
     * Sets up state for an install and reports whether the mic key initialized; on false the
     * database has already been stopped. Exceptions are printed and rethrown to the caller.
     */
    public boolean initializeForInstall(Properties props) throws Exception
    {
		InputStream io 				= null;
		boolean returnVal 			= false;

		// UpdateOperation is set to INSTALL first, so a later revert in this JVM reads it and
		// takes the install-failure path.
		try
        {
			// updating the update operation being performed
            System.setProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL));
            UpdateManagerUtil.init(props);
            // For example, patchversion p7 and context ctx give Patch/p7/ctx. The value is kept
            // both in the inherited field and in the backUpDir property, which other steps read.
            backUpDir = "Patch/"+props.getProperty("patchversion")+"/"+props.getProperty("context");
            System.setProperty("backUpDir",backUpDir);

			// The mappings are read from the classpath. The stream is closed in the finally block,
			// where a close failure is only printed.
			io = this.getClass().getClassLoader().getResourceAsStream("conf/mappings.xml");
            UpdateManagerUtil.loadMigrationMappings(io);

			// Checking DBPort
			UpdateManagerUtil.isDBPortFree();
			returnVal = UpdateManagerUtil.initializeMicKey();
			// Stopping the database here means install returns early without a running database.
			if(!returnVal){
				UpdateManagerUtil.stopDB();
			}	
			System.out.println("initializeMicKey finished");		
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
				if(io != null){
					io.close();
				}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }

        return returnVal;
    }

    /**
     * Runs the schema and metadata SQL for INSTALL, or its inverse for REVERT, on one connection
     * and returns true or throws. Any other operation value throws IllegalArgumentException. Each
     * statement is written with backtick quoting and passed through getDBSpecificSQL before it
     * runs.
     */
    public boolean updateMetaDD(int operation) throws Exception
    {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection c = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;

        try
        {
            if (operation == UpdateManagerUtil.INSTALL)
            {
                c = relAPI.getConnection();
                stmt = c.createStatement();

                sql = "ALTER TABLE `SeqGenState` MODIFY `SEQNAME` VARCHAR(100)";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);

                sql = "ALTER TABLE `TableDetails` ADD `TABLE_ORDER` BIGINT";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);

                // Each table gets an order ten times its id; for example, TABLE_ID 7 gets
                // TABLE_ORDER 70.
                sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = `TABLE_ID` * 10";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.executeUpdate(sql);

                // Looks up the id of the DATA_TYPE column of ColumnDetails; if no row matches, no
                // allowed values are added.
                sql = "SELECT `a`.`COLUMN_ID` FROM `ColumnDetails` AS `a` INNER JOIN `TableDetails` AS `b` ON `a`.`TABLE_ID` = `b`.`TABLE_ID` WHERE `b`.`TABLE_NAME` = 'ColumnDetails' AND `a`.`COLUMN_NAME` = 'DATA_TYPE'";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                rs  = stmt.executeQuery(sql);
                if (rs.next())
                {
                    // Registers SBLOB and SCHAR as allowed values for that DATA_TYPE column, using
                    // the same id in both rows.
                    sql = "INSERT INTO `AllowedValues` VALUES('"+rs.getInt(1)+"','SBLOB'), ('"+rs.getInt(1)+"','SCHAR')";
                    sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                    stmt.execute(sql);
                }

                sql = "DELETE FROM `CustomViewServiceProviders`";
                System.out.println("SQL :: "+sql);
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);
                // When the working directory ends in bin, for example /opt/app/bin, the path
                // resolves to ../conf/...; otherwise ./conf/... is used. Both the table rows and
                // the matching XML file are removed.
                File file = new File(((!new File(".").getCanonicalPath().endsWith("bin") && !(new File(".").getCanonicalPath().endsWith("bin/")))? "./conf/CustomView/customview-service-providers.xml":"../conf/CustomView/customview-service-providers.xml"));
                if(file.exists())
                {
                    file.delete();
                }

                sql = "DELETE FROM `AdventNetErrorCode`";
                System.out.println("SQL :: "+sql);
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);
                file = new File(((!new File(".").getCanonicalPath().endsWith("bin") && !(new File(".").getCanonicalPath().endsWith("bin/")))? "./conf/Persistence/error-codes.xml":"../conf/Persistence/error-codes.xml"));
                if(file.exists())
                {
                    file.delete();
                }
            }
            else if (operation == UpdateManagerUtil.REVERT)
            {
                c = relAPI.getConnection();
                stmt = c.createStatement();

                // Reverses the install's schema and allowed-value changes: SEQNAME goes back to 50
                // characters, TABLE_ORDER is dropped and the two allowed values are removed.
                sql = "ALTER TABLE `SeqGenState` MODIFY `SEQNAME` VARCHAR(50)";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);

                sql = "ALTER TABLE `TableDetails` DROP `TABLE_ORDER`";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);

                sql = "SELECT `a`.`COLUMN_ID` FROM `ColumnDetails` AS `a` INNER JOIN `TableDetails` AS `b` ON `a`.`TABLE_ID` = `b`.`TABLE_ID` WHERE `b`.`TABLE_NAME` = 'ColumnDetails' AND `a`.`COLUMN_NAME` = 'DATA_TYPE'";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                rs  = stmt.executeQuery(sql);
                if (rs.next())
                {
                    sql = "DELETE FROM `AllowedValues` WHERE `COLUMN_ID` = "+rs.getInt(1)+" AND VALUE IN ('SCHAR','SBLOB')";
                    sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                    stmt.execute(sql);
                }
            }
            else
            {
                throw new IllegalArgumentException("Unknown operation passed for updateMetaDD");
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // Resources are closed in the reverse order of opening. An exception thrown by a close
            // replaces any exception already propagating from the try.
            if ( rs!= null)
                rs.close();
            if ( stmt != null)
                stmt.close();
            if ( c != null)
                c.close();
        }
    }

    /**
     * Returns 5 only when an exception escapes a rollback or metadata step. Every other path
     * returns 1, including a false result from the inherited rollback helpers.
     */
    @Override
    public int revert(Properties props)
    {
        System.out.println("Entering Into :: M3M4PreProcessor :: revert");
        boolean revertWhileInstallFailure = false;
        String opType = System.getProperty("UpdateOperation");
        // initializeForInstall sets this property to INSTALL. When it matches, the revert goes
        // through revertForInstallFailure; a missing or other value goes through
        // initializeForRevert.
        if ((opType != null) && (opType.equals(String.valueOf(UpdateManagerUtil.INSTALL))))
        {
            revertWhileInstallFailure = true;
        }

        int returnVal = 1;

        try
        {
            if(revertWhileInstallFailure)
            {
				if(!revertForInstallFailure(props)){
					returnVal = 1;
				}
				else
				{
	                try
	                {
	                    // The metadata is reverted only after the rollback helper returns true.
	                    updateMetaDD(UpdateManagerUtil.REVERT);
	                }
	                catch(Exception e)
	                {
	                    e.printStackTrace();
	                    returnVal = 5;
	                }
				}
            }
            else
            {
                try
                {
					if(!initializeForRevert(props))
					{
						returnVal = 1;
					}
					else
					{
						// reverting the DB changes
						updateMetaDD(UpdateManagerUtil.REVERT);
					}
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    returnVal = 5;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            returnVal = 5;
        }
        System.out.println("Returning From :: M3M4PreProcessor :: revert");
        return returnVal;
    }
}
