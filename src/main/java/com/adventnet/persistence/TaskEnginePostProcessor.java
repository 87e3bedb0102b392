/*
 * Upgrades an existing database from the WorkEngine scheduling schema to the TaskEngine one as an
 * install step. install initializes the update environment, runs installPatch and then always
 * stops the database, turning the outcome into an integer status. installPatch creates the
 * TaskEngine tables and renumbers table order, rewrites personality metadata, and then changes the
 * schema in three phases. preInvoke adds the new columns, migrateData copies old values into them,
 * and postInvoke drops the old columns and adds the new foreign key. The SQL helpers share the
 * relAPI field, which installPatch sets before any statement runs.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TaskEnginePostProcessor extends DefaultPostProcessor {
    /**
     * Set by installPatch and dereferenced by execute, so no helper that runs SQL may be called
     * before installPatch.
     */
    private RelationalAPI relAPI = null;

    @Override
    public int install(Properties properties) {
        // -1 means initialization went through and the patch can be installed
        int returnVal = -1;

        // The status stays -1 only when initialization returns true without throwing. A false
        // result gives 1 and an exception gives 9, and in either case the patch is skipped.
        try {
            if (!UpdateManagerUtil.initializeForInstall(properties)) {
                returnVal = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnVal = 9;
        }

        if (returnVal != -1) {
            return returnVal;
        }

        // Stores the backup directory, passed as a system property, in the inherited backUpDir
        // field before patching.
        backUpDir = System.getProperty("backUpDir");
        try {
            installPatch(properties);
            // Success is reported as 1. Any exception from the patch becomes 9 after its stack
            // trace is printed.
            returnVal = 1;
        } catch (Exception e) {
            e.printStackTrace();
            returnVal = 9;
        } finally {
            // The database is stopped whether or not the patch succeeded. A failure to stop is
            // ignored, so it cannot replace the status already chosen.
            try {
                PersistenceInitializer.stopDB();
            } catch (Exception e) {
            }
        }
        if (returnVal == 1) {
            // The UpdateOperation system property is set to "0" only on success.
            System.setProperty("UpdateOperation", String.valueOf(0));
            // DB has already been stopped by the try-finally block
        }
        return returnVal;
    }

    @Override
    public void installPatch(Properties properties) throws Exception {
        // The order matters: the new tables must exist before the personality metadata and the
        // migrated rows refer to them.
        relAPI = RelationalAPI.getInstance();
        System.out.println("installPatch TaskEnginePostProcessor start");
        addTaskEngineTables();
        updatePersonality();
        updateDDChanges();
        System.out.println("installPatch TaskEnginePostProcessor end");
    }

    private void updatePersonality() throws Exception {
        System.out.println("updatePersonality");
        // Drops the Task_Input_Pers personality and moves Schedule_Pers from the WorkEngine module
        // to TaskEngine.
        PersonalityConfigurationUtil.removePersonality("Task_Input_Pers");

        String updatePersConf = "UPDATE PersonalityConfiguration SET MODULENAME = 'TaskEngine' WHERE MODULENAME = 'WorkEngine' AND `PERSONALITYNAME` = 'Schedule_Pers'";
        execute(updatePersConf);

        // Registers Calendar_Periodicity as a constituent of Schedule_Pers. The personality, table
        // and constraint ids are all looked up by name through subselects, so this must run after
        // addTaskEngineTables has created that table.
        String addEntryInConstituentTable = "INSERT INTO ConstituentTable VALUES((SELECT PERSONALITYID FROM PersonalityConfiguration WHERE PERSONALITYNAME = 'Schedule_Pers'), "
                + "(SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Calendar_Periodicity'), 4, 0, (SELECT CONSTRAINT_ID FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Calendar_Periodicity_FK1'))";

        execute(addEntryInConstituentTable);
    }

    private void updateDDChanges() throws Exception {
        System.out.println("updateDDChanges start");

        // preInvoke comes first so the new columns exist for migrateData to fill. postInvoke comes
        // last so the old columns are dropped only after their values have been copied.
        preInvoke();
        migrateData();
        postInvoke();

        System.out.println("updateDDChanges end");
    }

    private int getNextID(final String tableName, final String columnName, final Statement stmt, ResultSet rs) throws Exception {
        String sql = "SELECT MAX(`" + columnName + "`) FROM `" + tableName + "`";
        sql = UpdateManagerUtil.getDBSpecificSQL(sql);
        rs = stmt.executeQuery(sql);
        rs.next();
        return rs.getInt(1) + 1;
    }

    private void addTaskEngineTables() throws Exception {
        System.out.println("addTaskEngineTables start");
        // Table definitions are read from the TaskEngine data dictionary under the directory named
        // by the server.dir system property.
        final URL url = new File(System.getProperty("server.dir") + "/conf/TaskEngine/data-dictionary.xml").toURL();
        final DataDictionary taskEngineDD = PersistenceUtil.getDataDictionary(url);
        final List tableNames = new ArrayList(5);
        tableNames.add("TaskEngine_Task");
        tableNames.add("Scheduled_Task");
        tableNames.add("Working_Hours");
        tableNames.add("Calendar_Periodicity");

        // Each listed table is created under the TaskEngine module from its definition in that
        // dictionary.
        for (int i = 0; i < tableNames.size(); i++) {
            DataAccess.createTable("TaskEngine", taskEngineDD.getTableDefinitionByName((String) tableNames.get(i)));
        }

        Connection con = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        try {
            con = relAPI.getConnection();
            stmt = con.createStatement();
            stmt1 = con.createStatement();
            String sql = "SELECT TABLE_ORDER FROM TableDetails WHERE TABLE_NAME = 'Scheduled_Task'";
            rs = stmt.executeQuery(sql);
            rs.next();
            int order = rs.getInt("TABLE_ORDER");
            // Places Task_Input and Default_Task_Input just after Scheduled_Task in TABLE_ORDER.
            // For example, if Scheduled_Task has order 40, Task_Input gets 45 and
            // Default_Task_Input gets 48.
            order += 5;

            sql = "UPDATE TableDetails SET TABLE_ORDER = " + order + " WHERE TABLE_NAME = 'Task_Input'";
            stmt.execute(sql);

            order += 3;
            sql = "UPDATE TableDetails SET TABLE_ORDER = " + order + " WHERE TABLE_NAME = 'Default_Task_Input'";
            stmt.execute(sql);

            // Renumber all tables in steps of 10, keeping their current order
            sql = "SELECT TABLE_ID FROM TableDetails ORDER BY TABLE_ORDER ASC";
            rs = stmt.executeQuery(sql);
            int TABLE_ORDER = 0;
            // The updates run on a second statement because executing another statement on stmt
            // would close the result set being iterated. Continuing the example, rows ordered 40,
            // 45 and 48 might become 100, 110 and 120. Ties in TABLE_ORDER keep whatever order the
            // database returns.
            while (rs.next()) {
                int TABLE_ID = rs.getInt(1);
                TABLE_ORDER += 10;
                sql = "UPDATE TableDetails SET TABLE_ORDER = " + TABLE_ORDER + " WHERE TABLE_ID = " + TABLE_ID;
                stmt1.execute(sql);
            }
        } finally {
            // Resources are closed in the reverse order of their creation.
            if (rs != null) {
                rs.close();
            }
            if (stmt1 != null) {
                stmt1.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                con.close();
            }
        }
        System.out.println("addTaskEngineTables end");
    }

    private void preInvoke() throws Exception {
        final boolean isPre = true;
        // Adds a non-null boolean EXECUTE_IMMEDIATELY column to Periodic that defaults to false,
        // so existing rows get a value.
        AlterTableQuery addColInPeriodic = new AlterTableQueryImpl("Periodic", "EXECUTE_IMMEDIATELY", 1);
        addColInPeriodic.setDataType("BOOLEAN");
        addColInPeriodic.setMaxLength(5);
        addColInPeriodic.setNullable(false);
        addColInPeriodic.setDefaultValue(new Boolean(false));
        alterTable(addColInPeriodic);

        // Each helper does its pre-migration half here. postInvoke calls the same helpers again
        // with false.
        updateTaskInputChanges(isPre);
        updateDefaultTaskInputChanges(isPre);
        updateScheduleAudit(isPre);
    }

    private void migrateData() throws Exception {
        // Adds one TaskEngine_Task row per Templates row, reusing TEMPLATE_ID as the task id and
        // storing a fixed class name as the third column.
        String insertIntoTE_Task = "INSERT INTO TaskEngine_Task SELECT TEMPLATE_ID, NAME, \"com.adventnet.workengine.internal.WorkFlowExecution\"  FROM Templates";
        execute(insertIntoTE_Task);

        // Seeds the sequence state row for TASKID with a fixed value of 300.
        String insertSeqGenState = "INSERT INTO SeqGenState VALUES('TASKID', 300)";
        execute(insertSeqGenState);

        // A schedule's status becomes 4 if either its admin or its operational status is 4, and 3
        // otherwise. For example, admin 3 with operational 4 gives 4.
        String insertIntoSch_Task = "INSERT INTO Scheduled_Task SELECT SCHEDULE_ID, WORKFLOW_TEMPLATE_ID, `OFFSET`, SCHEDULE_MODE, CASE WHEN ADMIN_STATUS = 4 OR OPERATIONAL_STATUS = 4 THEN 4 ELSE 3 END, AUDIT_FLAG, TRANSACTION_TIME, RETRY_SCHEDULE_ID, SKIP_MISSED_SCHEDULE, REMOVE_ON_EXPIRY FROM Scheduled_WorkFlow";
        execute(insertIntoSch_Task);

        // This uses the reverse precedence of the previous statement: a Task_Input row becomes 3
        // if either status is 3, and 4 otherwise. For example, admin 4 with operational 3 gives 3.
        String updateTaskInput_ADMIN_STATUS = "UPDATE Task_Input SET ADMIN_STATUS = (SELECT CASE WHEN ADMIN_STATUS = 3 OR OPERATIONAL_STATUS = 3 THEN 3 ELSE 4 END)";
        execute(updateTaskInput_ADMIN_STATUS);

        // IS_COMMISSIONED is false only for rows whose SERVER_ID is -1.
        String updateTaskInput_IS_COMM = "UPDATE Task_Input SET IS_COMMISSIONED = (SELECT CASE WHEN SERVER_ID = -1 THEN false ELSE true END)";
        execute(updateTaskInput_IS_COMM);

        // The remaining statements copy old columns into the ones added by preInvoke. postInvoke
        // drops the old columns afterwards.
        String updateTaskInput_TASK_ID = "UPDATE Task_Input SET TASK_ID = WORKFLOW_TEMPLATE_ID";
        execute(updateTaskInput_TASK_ID);

        String updateSchedule_Audit_TASK_ID = "UPDATE Schedule_Audit SET TASK_ID = WORKFLOW_ID";
        execute(updateSchedule_Audit_TASK_ID);

        String updateSchedule_Audit_TASK_NAME = "UPDATE Schedule_Audit SET TASK_NAME = WORKFLOW_NAME";
        execute(updateSchedule_Audit_TASK_NAME);

        String updateSchedule_Audit_WES = "UPDATE Schedule_Audit SET TASK_EXECUTION_STATUS = WORKFLOW_EXECUTION_STATUS";
        execute(updateSchedule_Audit_WES);

    }

    private void postInvoke() throws Exception {
        final boolean isPre = false;
        // Drops ADMIN_STATUS from Schedule before the post-migration halves of the helpers run.
        AlterTableQuery delADMIN_STATUS = new AlterTableQueryImpl("Schedule", "ADMIN_STATUS", 3);
        alterTable(delADMIN_STATUS);
        updateTaskInputChanges(isPre);
        updateDefaultTaskInputChanges(isPre);
        updateScheduleAudit(isPre);
    }

    private void updateTaskInputChanges(final boolean isPre) throws Exception {
        if (isPre) {
            // Both new columns are non-null. IS_COMMISSIONED defaults to true for existing rows,
            // while TASK_ID has no default and is filled by migrateData from WORKFLOW_TEMPLATE_ID.
            AlterTableQuery addTaskInput_IS_COMM = new AlterTableQueryImpl("Task_Input", "IS_COMMISSIONED", 1);
            addTaskInput_IS_COMM.setDataType("BOOLEAN");
            addTaskInput_IS_COMM.setMaxLength(5);
            addTaskInput_IS_COMM.setNullable(false);
            addTaskInput_IS_COMM.setDefaultValue(new Boolean(true));
            alterTable(addTaskInput_IS_COMM);
            AlterTableQuery addTaskInput_TASK_ID = new AlterTableQueryImpl("Task_Input", "TASK_ID", 1);
            addTaskInput_TASK_ID.setDataType("BIGINT");
            addTaskInput_TASK_ID.setMaxLength(20);
            addTaskInput_TASK_ID.setNullable(false);// Not null value
            alterTable(addTaskInput_TASK_ID);

        } else {
            // SCHEDULE_TIME becomes nullable, with a default of epoch millisecond 0.
            AlterTableQuery modSCHEDULE_TIME = new AlterTableQueryImpl("Task_Input", "SCHEDULE_TIME", 2);
            modSCHEDULE_TIME.setDataType("DATETIME");
            modSCHEDULE_TIME.setDefaultValue(new Timestamp(0));
            modSCHEDULE_TIME.setNullable(true);

            alterTable(modSCHEDULE_TIME);
            // The same default is written into ColumnDetails as the Timestamp's string form, which
            // depends on the JVM's default time zone.
            String modifySCHEDULE_TIME = "UPDATE ColumnDetails SET DEFAULT_VALUE = '" + new Timestamp(0)
                    + "' WHERE COLUMN_NAME = 'SCHEDULE_TIME' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Task_Input')";
            execute(modifySCHEDULE_TIME);

            // The old columns are dropped only here, after migrateData has copied
            // WORKFLOW_TEMPLATE_ID into TASK_ID and read OPERATIONAL_STATUS and SERVER_ID.
            AlterTableQuery delWF_TEMP_ID = new AlterTableQueryImpl("Task_Input", "WORKFLOW_TEMPLATE_ID", 3);
            alterTable(delWF_TEMP_ID);

            AlterTableQuery delEXEC_START_TIME = new AlterTableQueryImpl("Task_Input", "EXECUTION_START_TIME", 3);
            alterTable(delEXEC_START_TIME);

            AlterTableQuery delEXEC_FINISH_TIME = new AlterTableQueryImpl("Task_Input", "EXECUTION_FINISH_TIME", 3);
            alterTable(delEXEC_FINISH_TIME);

            AlterTableQuery delWE_ID = new AlterTableQueryImpl("Task_Input", "WORKENGINE_ID", 3);
            alterTable(delWE_ID);

            AlterTableQuery delOP_STATUS = new AlterTableQueryImpl("Task_Input", "OPERATIONAL_STATUS", 3);
            alterTable(delOP_STATUS);

            AlterTableQuery delSERVER_ID = new AlterTableQueryImpl("Task_Input", "SERVER_ID", 3);
            alterTable(delSERVER_ID);

            final List localColumns = new ArrayList();
            localColumns.add("SCHEDULE_ID");
            localColumns.add("TASK_ID");
            final List refColumns = new ArrayList();
            refColumns.add("SCHEDULE_ID");
            refColumns.add("TASK_ID");

            // Adds the composite foreign key Task_Input_FK1 from (SCHEDULE_ID, TASK_ID) to the
            // same columns of Scheduled_Task, matched by list position. It comes after migration
            // has filled TASK_ID, so each pair must already exist in Scheduled_Task.
            AlterTableQuery addTaskInput_FK1 = new AlterTableQueryImpl("Task_Input", 6);
            addTaskInput_FK1.setConstraintName("Task_Input_FK1");
            addTaskInput_FK1.setFKConstraint(1);
            addTaskInput_FK1.setFKLocalColumns(localColumns);
            addTaskInput_FK1.setFKMasterTableName("Scheduled_Task");
            addTaskInput_FK1.setFKReferenceColumns(refColumns);
            addTaskInput_FK1.setBidirectional(false);
            alterTable(addTaskInput_FK1);
        }
    }

    private void updateDefaultTaskInputChanges(final boolean isPre) throws Exception {
        // Only the pre-migration call does any work; with isPre false the method does nothing.
        if (isPre) {
            // VARIABLE_VALUE becomes a nullable CHAR of length 300.
            AlterTableQuery modVARIABLE_VALUE = new AlterTableQueryImpl("Default_Task_Input", "VARIABLE_VALUE", 2);
            modVARIABLE_VALUE.setDataType("CHAR");
            modVARIABLE_VALUE.setMaxLength(300);
            modVARIABLE_VALUE.setNullable(true);// Null values can be entered
            alterTable(modVARIABLE_VALUE);

            // The primary key is dropped before TEMPLATE_ID is removed and rebuilt afterwards on
            // (INSTANCE_ID, VARIABLE_NAME). A duplicate pair among the remaining rows makes that
            // last statement fail.
            String delDefault_Task_Input_PK = "ALTER TABLE Default_Task_Input DROP PRIMARY KEY";
            execute(delDefault_Task_Input_PK);

            String delTEMPLATE_ID = "ALTER TABLE Default_Task_Input DROP COLUMN TEMPLATE_ID";
            execute(delTEMPLATE_ID);

            // Removes TEMPLATE_ID's row from the ColumnDetails metadata so that it matches the
            // dropped column.
            String delFromColDetails = "delete from ColumnDetails where TABLE_ID = (select TABLE_ID from TableDetails where TABLE_NAME = 'Default_Task_Input') && COLUMN_NAME = 'TEMPLATE_ID'";
            execute(delFromColDetails);

            String addDefault_Task_Input_PK = "ALTER TABLE Default_Task_Input ADD PRIMARY KEY(INSTANCE_ID, VARIABLE_NAME)";
            execute(addDefault_Task_Input_PK);

        }
    }

    private void updateScheduleAudit(final boolean isPre) throws Exception {
        if (isPre) {
            // TASK_ID defaults to -1 for existing rows. TASK_NAME and TASK_EXECUTION_STATUS are
            // non-null with no default, and migrateData later copies WORKFLOW_ID, WORKFLOW_NAME
            // and WORKFLOW_EXECUTION_STATUS into these three columns.
            AlterTableQuery addSchAudit_TASK_ID = new AlterTableQueryImpl("Schedule_Audit", "TASK_ID", 1);
            addSchAudit_TASK_ID.setDataType("BIGINT");
            addSchAudit_TASK_ID.setMaxLength(20);
            addSchAudit_TASK_ID.setNullable(false);// Not Null value
            addSchAudit_TASK_ID.setDefaultValue(-1);
            alterTable(addSchAudit_TASK_ID);

            AlterTableQuery addSchAudit_TASK_NAME = new AlterTableQueryImpl("Schedule_Audit", "TASK_NAME", 1);
            addSchAudit_TASK_NAME.setDataType("CHAR");
            addSchAudit_TASK_NAME.setMaxLength(150);
            addSchAudit_TASK_NAME.setNullable(false);// Not Null value
            alterTable(addSchAudit_TASK_NAME);

            AlterTableQuery addSchAudit_TASK_EXEC_STATUS = new AlterTableQueryImpl("Schedule_Audit", "TASK_EXECUTION_STATUS", 1);
            addSchAudit_TASK_EXEC_STATUS.setDataType("CHAR");
            addSchAudit_TASK_EXEC_STATUS.setMaxLength(20);
            addSchAudit_TASK_EXEC_STATUS.setNullable(false);// Not Null value
            alterTable(addSchAudit_TASK_EXEC_STATUS);
        } else {
            // Drops the three WORKFLOW_ columns whose values migrateData has already copied.
            AlterTableQuery delSchAudit_WF_ID = new AlterTableQueryImpl("Schedule_Audit", "WORKFLOW_ID", 3);
            alterTable(delSchAudit_WF_ID);

            AlterTableQuery delSchAudit_WF_NAME = new AlterTableQueryImpl("Schedule_Audit", "WORKFLOW_NAME", 3);
            alterTable(delSchAudit_WF_NAME);

            AlterTableQuery delSchAudit_WF_EXEC_STATUS = new AlterTableQueryImpl("Schedule_Audit", "WORKFLOW_EXECUTION_STATUS", 3);
            alterTable(delSchAudit_WF_EXEC_STATUS);
        }
    }

    /**
     * Every schema change built as an AlterTableQuery goes through this wrapper, which passes
     * false as the second argument to DataAccess.alterTable.
     */
    private void alterTable(final AlterTableQuery atq) throws DataAccessException, SQLException {
        DataAccess.alterTable(atq, false);
    }

    /**
     * Runs raw SQL through relAPI. Any SQLException propagates up to install, which turns it into
     * status 9.
     */
    private void execute(final String sql) throws SQLException {
        relAPI.execute(sql);
    }

    @Override
    public int revert(final Properties properties) {
        // Returns 1 without undoing any of the schema or data changes.
        return 1;
    }

}
