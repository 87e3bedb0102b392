/*
 * Adds a NAME_COLUMN column to ColumnDetails and registers it as a ColumnDetails metadata row;
 * revert removes both. install initializes the update utilities, checks the database port, runs
 * UpdateManagerUtil.initializeForInstall and then updateMetaDD. Once init has succeeded, install
 * always tries to stop the database afterwards. revert uses the UpdateOperation system property to
 * choose between the inherited install-failure rollback and initializeForRevert before reverting
 * the metadata.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class M4ToM4_6PreProcessor extends DefaultPreProcessor
{
    @Override
    public int install(Properties props)
    {
        int returnVal = 1;

        try
        {
            UpdateManagerUtil.init(props);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // An init failure returns 5 before the try block whose finally stops the database.
            return 5;
        }

		//Checking DBPort
		try
        {
            // A busy port only sets the message and code 9; the install still continues.
            UpdateManagerUtil.isDBPortFree();
        }
        catch(Exception e)
        {
			errorMessage = "DBPort is already in use. Hence free the port.";
			returnVal = 9;
        }

        try
        {
			// Calls the utility's initializeForInstall rather than one defined in this class. A
			// false result returns 1 even if the port check set 9, and the finally block still
			// runs.
			if(!UpdateManagerUtil.initializeForInstall(props))
			{
				return 1;
			}
            // updating the changes to MetaData Dictionary
            updateMetaDD(UpdateManagerUtil.INSTALL);
        }
        catch(Exception e)
        {
            e.printStackTrace();
			// This overwrites any earlier port message.
			errorMessage = "Error Occurred while Update MetaDD Changes";
            returnVal = 9;
        }
		finally
		{
			try
			{
				// Runs on every path past init, including the early return, so the database is
				// stopped whether or not the metadata changed. A failure to stop is swallowed.
				UpdateManagerUtil.stopDB();
			}
			catch(Exception e)
			{
				// failure to stop the DB is ignored
			}

		}

        System.out.println("Returning from :: M4ToM4_6PreProcessor :: install");
        return returnVal;
    }

    /**
     * Returns true or throws; any operation other than INSTALL or REVERT throws
     * IllegalArgumentException.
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
				// Moves PreInstall/updatemanager/auth-conf.xml, found under server.dir and the
				// backUpDir property, to Authentication/auth-conf.xml under server.conf. A failed
				// rename throws before any SQL runs, so the database is left unchanged.
				File updateFile = new File(System.getProperty("server.dir")+"/"+System.getProperty("backUpDir")+"/PreInstall/updatemanager/auth-conf.xml");
				if(!updateFile.renameTo(new File(System.getProperty("server.conf")+"/Authentication/auth-conf.xml")))
				{
					throw new IOException("Unable to move " + updateFile + " to the Authentication conf directory");
				}

                c = relAPI.getConnection();
                stmt = c.createStatement();

				sql = "ALTER TABLE `ColumnDetails` ADD `NAME_COLUMN` VARCHAR(30)";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                System.out.println("SQL :: "+sql);
                stmt.execute(sql);

                sql = "SELECT MAX(`COLUMN_ID`) FROM `ColumnDetails`";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                rs  = stmt.executeQuery(sql);
				// MAX yields one row; on an empty table it is NULL, which getInt reads as 0, so
				// the new id is 1. Otherwise a maximum of 412 gives 413.
				rs.next();
				int COLUMN_ID = rs.getInt(1) + 1;

                sql = "SELECT `TABLE_ID` FROM `TableDetails` WHERE `TABLE_NAME` = 'ColumnDetails'";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                rs  = stmt.executeQuery(sql);
	
				// If ColumnDetails has no TableDetails row, the physical column is added but no
				// metadata row is inserted.
				if (rs.next())
				{
					int TABLE_ID = rs.getInt(1);
					// Describes the new column as a nullable, non-unique CHAR of at most 30
					// characters, matching the VARCHAR(30) added above.
					sql = "INSERT INTO `ColumnDetails` (`COLUMN_ID`, `TABLE_ID`, `COLUMN_NAME`, `DATA_TYPE`, `ISNULLABLE`, `ISUNIQUE`, `MAX_SIZE`, `DISPLAY_NAME`) VALUES ('"+COLUMN_ID+"', '"+TABLE_ID+"', 'NAME_COLUMN', 'CHAR', '1', '0', '30', 'NAME_COLUMN')";
					sql = UpdateManagerUtil.getDBSpecificSQL(sql);
					System.out.println("SQL :: "+sql);
					stmt.execute(sql);
				}
            }
            else if (operation == UpdateManagerUtil.REVERT)
            {
                c = relAPI.getConnection();
                stmt = c.createStatement();

				// The physical column is dropped first. Its metadata row is then found by table
				// and column name and deleted; if no row matches, only the drop happens.
				sql = "ALTER TABLE `ColumnDetails` DROP `NAME_COLUMN`";
				sql = UpdateManagerUtil.getDBSpecificSQL(sql);
				stmt.execute(sql);

                sql = "SELECT `a`.`COLUMN_ID` FROM `ColumnDetails` AS `a` INNER JOIN `TableDetails` AS `b` ON `a`.`TABLE_ID` = `b`.`TABLE_ID` WHERE `b`.`TABLE_NAME` = 'ColumnDetails' AND `a`.`COLUMN_NAME` = 'NAME_COLUMN'";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                rs  = stmt.executeQuery(sql);
                if (rs.next())
                {
					sql = "DELETE FROM `ColumnDetails` WHERE `COLUMN_ID` = "+rs.getInt(1);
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
            if ( rs!= null)
                rs.close();
            if ( stmt != null)
                stmt.close();
            if ( c != null)
                c.close();
        }
    }

    /**
     * Returns 5 only if an exception escapes. A successful revert and a false result from either
     * rollback helper both return 1.
     */
    @Override
    public int revert(Properties props)
    {
        System.out.println("Entering Into :: M4ToM4_6PreProcessor :: revert");
        boolean revertWhileInstallFailure = false;
        String opType = System.getProperty("UpdateOperation");
        // A value of INSTALL sends the revert through revertForInstallFailure; a missing or other
        // value goes through initializeForRevert.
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
        System.out.println("Returning From :: M4ToM4_6PreProcessor :: revert");
        return returnVal;
    }
}
