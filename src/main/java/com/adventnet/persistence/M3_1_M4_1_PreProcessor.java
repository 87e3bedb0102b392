/*
 * Reuses the parent's install flow but replaces the SQL it runs. Because install calls
 * updateMetaDD on this object, the inherited install runs this override. The override adds and
 * fills TABLE_ORDER and renames one UVHValues pattern. revert repeats the parent's decision logic
 * and undoes both changes through this override.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class M3_1_M4_1_PreProcessor extends M3M4PreProcessor
{
    /**
     * Leaves SeqGenState, AllowedValues, the service-provider data and the error-code data alone;
     * only TableDetails and UVHValues change. Returns true or throws, and rejects any operation
     * other than INSTALL or REVERT with IllegalArgumentException.
     */
    @Override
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

                sql = "ALTER TABLE `TableDetails` ADD `TABLE_ORDER` BIGINT";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);

                // Each order is ten times the table id; for example, id 12 becomes 120.
                sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = `TABLE_ID` * 10";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.executeUpdate(sql);

                // Only rows whose PATTERN matches the old value exactly are changed, so if no row
                // matches, nothing is updated.
                sql = "UPDATE `UVHValues` SET `PATTERN` = 'BeanProperties:beanprop_id:TreeViewManager-CommunicationMode' WHERE `PATTERN` = 'BeanProperties:beanprop_id:CommunicationMode'";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.executeUpdate(sql);
			}
			else if (operation == UpdateManagerUtil.REVERT)
			{
                c = relAPI.getConnection();
                stmt = c.createStatement();

                sql = "ALTER TABLE `TableDetails` DROP `TABLE_ORDER`";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.execute(sql);

                // Maps the pattern back to its old value. Any row that already held the new
                // pattern before install is also changed by this statement.
                sql = "UPDATE `UVHValues` SET `PATTERN` = 'BeanProperties:beanprop_id:CommunicationMode' WHERE `PATTERN` = 'BeanProperties:beanprop_id:TreeViewManager-CommunicationMode'";
                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                stmt.executeUpdate(sql);

				System.out.println("Returning From :: M3_1_M4_1_PreProcessor :: UpdateMetaDD");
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
	 * Undoes the TABLE_ORDER and UVHValues changes through this class's updateMetaDD. That runs
	 * only after the inherited install-failure rollback or initializeForRevert returns true. An
	 * escaping exception gives 5; every other path gives 1.
	 */
	@Override
	public int revert(Properties props)
    {
        System.out.println("Entering Into :: M3_1_M4_1_PreProcessor :: revert");
        boolean revertWhileInstallFailure = false;
        String opType = System.getProperty("UpdateOperation");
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
        System.out.println("Returning From :: M3_1_M4_1_PreProcessor :: revert");
        return returnVal;
    }
}
