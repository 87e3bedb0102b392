/*
 * Builds WorkEngine and TaskEngine databases in a ProductHome, runs a migration post-processor on
 * each, and checks tables, rows, keys and meta tables with SQL. The helpers dd, t and pers turn
 * compact strings into data-dictionary and personality XML. home writes those files, registers
 * WorkEngine through HelperJobProcessor, and only then runs the seed SQL. The new files are
 * written after this setup, so each processor starts from a database built at the old version. The
 * expected strings read ph.query results as columns joined by ':' and rows joined by ','.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The WorkEngine / TaskEngine product migrations, on databases made at the version each starts from. */
class ProductMigrationTest {

    static String dd(String module, String tables) {
        return "<?xml version=\"1.0\"?><!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\"><data-dictionary name=\""
                + module + "\">" + tables + "</data-dictionary>";
    }

    /**
     * A DD table. cols: names (CHAR when ending in '$', else BIGINT); the primary key is the columns before ';',
     * else the first. fks: "name master column [referenced column, else ID]".
     */
    static String t(String name, String cols, String... fks) {
        // The key is the names before the first ';' when there is one, else the first name. For
        // example, "EXPRESSION_ID TABLE_NAME$;" keys on both of its columns.
        String pk = cols.contains(";") ? cols.split(";")[0] : cols.split(" ")[0];
        StringBuilder b = new StringBuilder("<table name=\"" + name + "\">");
        // The ';' becomes a space and the split is on runs of spaces. Doubled spaces (SCHEDULE[1]
        // starts with one) and a trailing ';' therefore add no empty column name.
        for (String c : cols.replace(";", " ").split(" +")) {
            // A trailing '$' is stripped and makes the column CHAR of max-size 100, by closing the
            // type attribute early; every other column is BIGINT.
            b.append("<column name=\"" + c.replace("$", "") + "\" type=\"" + (c.endsWith("$") ? "CHAR\" max-size=\"100" : "BIGINT") + "\"/>");
        }
        b.append("<primary-key name=\"" + name + "_PK\" columns=\"" + pk.replace("$", "") + "\"/>");
        for (String fk : fks) {
            String[] f = fk.split(" ");
            // Each spec is split on single spaces into name, master and one local column; without
            // a fourth word the referenced column is ID.
            b.append("<foreign-key name=\"" + f[0] + "\" master=\"" + f[1] + "\" columns=\"" + f[2] + "\" references=\""
                    + (f.length > 3 ? f[3] : "ID") + "\"/>");
        }
        return b + "</table>";
    }

    /** Personalities: name table ... as a personality-configuration.xml. */
    static String pers(String... nameTable) {
        // Arguments come in name/table pairs. Each personality's id and name both equal the name,
        // with one constituent table at index 1; an odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder b = new StringBuilder("<p>");
        for (int i = 0; i < nameTable.length; i += 2) {
            b.append("<PersonalityConfiguration PERSONALITYID=\"" + nameTable[i] + "\" PERSONALITYNAME=\"" + nameTable[i]
                    + "\"/><ConstituentTable PERSONALITYID=\"" + nameTable[i] + "\" TABLEID=\"" + nameTable[i + 1] + "\" TABLEINDEX=\"1\"/>");
        }
        return b + "</p>";
    }

    /** A product home whose database has module WorkEngine registered from the given DD and personalities, then the SQL run. */
    static ProductHome home(String dd, String pers, String... sql) throws Exception {
        ProductHome ph = new ProductHome(true);
        ph.writePatch("conf/mappings.xml", "<mappings/>");
        ph.write("conf/WorkEngine/data-dictionary.xml", dd("WorkEngine", dd));
        ph.write("conf/WorkEngine/personality-configuration.xml", pers);
        // Registers WorkEngine from the files just written. The seed SQL must come after this,
        // because its tables exist only afterwards.
        assertEquals(1, ph.run("install", HelperJobProcessor.class.getName(), "job=addModule", "module=WorkEngine"), ph.output);
        for (String s : sql) {
            ph.query(s);
        }
        return ph;
    }

    /** How many of the tables the database and TableDetails hold. */
    static String count(ProductHome ph, Iterable<String> tables) throws Exception {
        // An empty iterable gives IN (''), which matches no table, so the result is "0:0".
        String in = " IN ('" + String.join("','", tables) + "')";
        // Returns one row: the matching tables in the current schema, then the matching
        // TableDetails rows. Equal numbers mean the schema and the metadata agree.
        return ph.query("SELECT (SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME" + in
                + "), (SELECT COUNT(*) FROM TableDetails WHERE TABLE_NAME" + in + ")");
    }

    @Test
    void workEngineM4_2ToM4_3() throws Exception {
        // numeric holds the old names (the keys of tableModHash). added holds the 13 listed names
        // plus the values of tableModHash, with duplicates collapsed by the TreeSet. kept collects
        // the old tables that survive.
        TreeSet<String> numeric = new TreeSet<>(M4_2ToM4_3PostProcessor.tableModHash.keySet()), kept = new TreeSet<>(), added = new TreeSet<>(
                List.of(("Integral_Expressions Decimal_Expressions Decimal_Variables Decimal_Template_Vars Num_Expr_Opr_Decimal Num_Decimal_Opr_Expr"
                        + " Decimal_Expr_To_Dc Decimal_DataObj_Expr Decimal_Obj_Expr Decimal_DataObj_Vars Decimal_Agg_Vars Bool_Num_Comp_Decimal"
                        + " Bool_Decimal_Dataobj_Expr").split(" ")));
        added.addAll(M4_2ToM4_3PostProcessor.tableModHash.values());
        StringBuilder vars = new StringBuilder(), old = new StringBuilder(), nu = new StringBuilder();
        // These tables go into both the old and the new dictionary, each with a foreign key to
        // Workflow_Statements.
        for (String n : "String_Template_Vars Time_Template_Vars Boolean_Template_Vars Update_Index_Vars Pattern_Template_Vars Trans_Closure_Weight_Expr".split(" ")) {
            vars.append(t(n, "ID", n + "_FK2 Workflow_Statements ID"));
        }
        for (String n : numeric) {
            old.append(t(n, "NUMERIC_EXPRESSION_ID"));
            if (n.contains("_Opr_")) { // DELETEROW: kept, emptied
                kept.add(n);
            }
        }
        // TreeSet order is alphabetical, so Integral_Expressions is written before
        // Integral_Template_Vars, the one new table keyed to it.
        for (String n : added) {
            nu.append(n.equals("Integral_Template_Vars") ? t(n, "ID", n + "_FK2 Integral_Expressions ID") : t(n, "ID"));
        }
        // Both versions define these two tables, but only the new dictionary gives each a foreign
        // key to Integral_Expressions.
        for (String n : new String[] {"Group_Count", "Start_End_Count"}) {
            old.append(t(n, "NUMERIC_EXPR_ID"));
            nu.append(t(n, "NUMERIC_EXPR_ID", n + "_FK1 Integral_Expressions NUMERIC_EXPR_ID"));
        }
        // In the new file, Other_Pers moves from Expressions_PIDX to Group_Count. Each personality
        // in modifyPersList moves from Numeric_Variables to Integral_Variables, and the cast is
        // needed because the list yields Object.
        List<String> oldPers = new ArrayList<>(List.of("Other_Pers", "Expressions_PIDX")), newPers = new ArrayList<>(List.of("Other_Pers", "Group_Count"));
        for (Object p : M4_2ToM4_3PostProcessor.modifyPersList) {
            oldPers.addAll(List.of((String) p, "Numeric_Variables"));
            newPers.addAll(List.of((String) p, "Integral_Variables"));
        }
        // The seed puts ids 1 to 4 in Numeric_Variables, Num_Expr_Opr_Expr, Group_Count and
        // Start_End_Count. Expressions_PIDX gets rows mapping ids 1 to 3 to those tables.
        try (ProductHome ph = home(t("Workflow_Statements", "ID S2 S3", "Workflow_Statements_FK2 Workflow_Statements S2",
                "Workflow_Statements_FK3 Workflow_Statements S3") + vars + old + t("Expressions_PIDX", "EXPRESSION_ID TABLE_NAME$;"),
                pers(oldPers.toArray(new String[0])),
                "INSERT INTO Numeric_Variables VALUES (1)", "INSERT INTO Num_Expr_Opr_Expr VALUES (2)", "INSERT INTO Group_Count VALUES (3)",
                "INSERT INTO Start_End_Count VALUES (4)",
                "INSERT INTO Expressions_PIDX VALUES (1, 'Numeric_Variables'), (2, 'Num_Expr_Opr_Expr'), (3, 'Group_Count')")) {
            // When the processor runs, the database still matches the old dictionary.
            // Workflow_Statements and Expressions_PIDX do not appear in the new dictionary.
            ph.write("conf/WorkEngine/data-dictionary.xml", dd("WorkEngine", vars + nu.toString()));
            ph.write("conf/WorkEngine/personality-configuration.xml", pers(newPers.toArray(new String[0])));
            assertEquals(1, ph.run("install", M4_2ToM4_3PostProcessor.class.getName()), ph.output);

            assertEquals("25:25", count(ph, added));
            // What is left in numeric must be gone from both the schema and TableDetails, while
            // the three _Opr_ tables must stay.
            numeric.removeAll(kept);
            assertEquals("0:0", count(ph, numeric));
            assertEquals("3:3", count(ph, kept));
            // Traced from the seed, ids 1 to 4 all land in Integral_Expressions, id 1 in
            // Integral_Variables and id 2 in Int_Expr_Opr_Expr. Num_Expr_Opr_Expr is emptied, and
            // the two count tables keep rows 3 and 4.
            assertEquals("1,2,3,4:1:2:0:3:4", ph.query("SELECT (SELECT GROUP_CONCAT(ID ORDER BY ID) FROM Integral_Expressions), (SELECT ID FROM Integral_Variables),"
                    + " (SELECT ID FROM Int_Expr_Opr_Expr), (SELECT COUNT(*) FROM Num_Expr_Opr_Expr), (SELECT * FROM Group_Count), (SELECT * FROM Start_End_Count)"));
            // Both new foreign keys must exist, and the next check requires that no table with the
            // bck suffix is left.
            assertEquals("Group_Count_FK1:Integral_Expressions,Start_End_Count_FK1:Integral_Expressions", ph.query(
                    "SELECT CONSTRAINT_NAME, REFERENCED_TABLE_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = DATABASE()"
                    + " AND CONSTRAINT_NAME LIKE '%Count%' ORDER BY 1"));
            assertEquals("0:0", count(ph, List.of("Group_Countbck", "Start_End_Countbck")));
            // Id 1 now points at Integral_Expressions and Integral_Variables, and id 2 at
            // Int_Expr_Opr_Expr. Id 3 keeps Group_Count and gains Integral_Expressions.
            assertEquals("1:Integral_Expressions,1:Integral_Variables,2:Int_Expr_Opr_Expr,3:Group_Count,3:Integral_Expressions",
                    ph.query("SELECT * FROM Expressions_PIDX ORDER BY 1, 2"));
            // Other_Pers is expected to keep Expressions_PIDX, even though the new file names
            // Group_Count. The TreeMap sorts like ORDER BY 1, and its {a=b, c=d} text is rewritten
            // as a:b,c:d.
            TreeMap<Object, String> expected = new TreeMap<>(Map.of("Other_Pers", "Expressions_PIDX"));
            for (Object p : M4_2ToM4_3PostProcessor.modifyPersList) {
                expected.put(p, "Integral_Variables");
            }
            assertEquals(expected.toString().replaceAll("[{} ]", "").replace('=', ':'), ph.query("SELECT PERSONALITYNAME, TABLE_NAME FROM PersonalityConfiguration p"
                    + " JOIN ConstituentTable c ON c.PERSONALITYID = p.PERSONALITYID JOIN TableDetails t ON c.TABLEID = t.TABLE_ID ORDER BY 1"));
            // The old dictionary gave these keys no extra attributes. After the run, FK2 must show
            // 0, bidirectional and RESTRICT, and FK3 must show 2, one-way and SET NULL; ELT turns
            // the 0/1 flag into text.
            assertEquals("Workflow_Statements_FK2:0:true:RESTRICT,Workflow_Statements_FK3:2:false:SET NULL", ph.query(
                    "SELECT CONSTRAINT_NAME, FK_CONSTRAINTS, ELT(BIDIRECTIONAL + 1, 'false', 'true'), DELETE_RULE FROM ConstraintDefinition"
                    + " JOIN information_schema.REFERENTIAL_CONSTRAINTS USING (CONSTRAINT_NAME) WHERE CONSTRAINT_SCHEMA = DATABASE() AND CONSTRAINT_NAME LIKE 'Workflow%' ORDER BY 1"));
        }
    }

    /**
     * The five foreign keys from the schedule and task-input tables to Schedule and Templates.
     */
    static final String FKS = " IN ('ScheduledWorkFlow_FK1','ScheduledWorkFlow_FK4','Task_Input_FK1','Task_Input_FK2','Default_Task_Input_FK2')";
    /**
     * Scheduled_WorkFlow puts OPERATIONAL_STATUS between these halves, while Scheduled_Task joins
     * them directly. The leading space of the second half keeps the names apart either way.
     */
    static final String[] SCHEDULE = {"OFFSET SCHEDULE_MODE ADMIN_STATUS", " AUDIT_FLAG TRANSACTION_TIME RETRY_SCHEDULE_ID SKIP_MISSED_SCHEDULE REMOVE_ON_EXPIRY"};

    /** A WorkEngine database before the TaskEngine patch (the five foreign keys there), with conf/module.xml and TaskEngine's DD. */
    static ProductHome taskEngineHome() throws Exception {
        // The seed has templates 7 and 8, schedules 1 and 2, and one scheduled workflow and one
        // task input per schedule (servers -1 and 5). It also adds one default input and one audit
        // row.
        ProductHome ph = home(t("Templates", "TEMPLATE_ID NAME$") + t("Schedule", "ID ADMIN_STATUS") + t("Periodic", "ID") + t("Calendar", "ID")
                + t("Composite", "ID") + t("Scheduled_WorkFlow", "SCHEDULE_ID WORKFLOW_TEMPLATE_ID;" + SCHEDULE[0] + " OPERATIONAL_STATUS" + SCHEDULE[1],
                        "ScheduledWorkFlow_FK1 Schedule SCHEDULE_ID", "ScheduledWorkFlow_FK4 Templates WORKFLOW_TEMPLATE_ID TEMPLATE_ID")
                + t("Task_Input", "ID SCHEDULE_ID WORKFLOW_TEMPLATE_ID ADMIN_STATUS OPERATIONAL_STATUS SERVER_ID SCHEDULE_TIME EXECUTION_START_TIME"
                        + " EXECUTION_FINISH_TIME WORKENGINE_ID", "Task_Input_FK1 Schedule SCHEDULE_ID", "Task_Input_FK2 Templates WORKFLOW_TEMPLATE_ID TEMPLATE_ID")
                + t("Default_Task_Input", "TEMPLATE_ID INSTANCE_ID VARIABLE_NAME$;VARIABLE_VALUE$", "Default_Task_Input_FK2 Templates TEMPLATE_ID TEMPLATE_ID")
                + t("Schedule_Audit", "ID WORKFLOW_ID WORKFLOW_NAME$ WORKFLOW_EXECUTION_STATUS$"),
                pers("Task_Input_Pers", "Task_Input", "Schedule_Pers", "Schedule"),
                "INSERT INTO Templates VALUES (7, 'wf7'), (8, 'wf8')", "INSERT INTO Schedule VALUES (1, 3), (2, 4)",
                "INSERT INTO Scheduled_WorkFlow (SCHEDULE_ID, WORKFLOW_TEMPLATE_ID, ADMIN_STATUS, OPERATIONAL_STATUS) VALUES (1, 7, 3, 4), (2, 8, 3, 3)",
                "INSERT INTO Task_Input (ID, SCHEDULE_ID, WORKFLOW_TEMPLATE_ID, ADMIN_STATUS, OPERATIONAL_STATUS, SERVER_ID) VALUES (1, 1, 7, 4, 3, -1), (2, 2, 8, 4, 4, 5)",
                "INSERT INTO Default_Task_Input VALUES (7, 1, 'v', 'x')", "INSERT INTO Schedule_Audit VALUES (1, 7, 'wf7', 'done')");
        // Order 7 is the MODULEORDER that taskEngineDD expects on the tables moved to TaskEngine.
        ph.write("conf/module.xml", "<m><Module MODULEORDER=\"7\" MODULENAME=\"TaskEngine\"/></m>");
        ph.write("conf/TaskEngine/data-dictionary.xml", dd("TaskEngine", t("TaskEngine_Task", "TASK_ID NAME$ CLASS$")
                + t("Scheduled_Task", "SCHEDULE_ID TASK_ID;" + SCHEDULE[0] + SCHEDULE[1]) + t("Working_Hours", "ID")
                + t("Calendar_Periodicity", "ID", "Calendar_Periodicity_FK1 Calendar ID")));
        assertEquals("5:5", fks(ph));
        return ph;
    }

    /** How many of the five foreign keys the database and ConstraintDefinition hold. */
    static String fks(ProductHome ph) throws Exception {
        return ph.query("SELECT (SELECT COUNT(*) FROM information_schema.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = DATABASE() AND CONSTRAINT_NAME" + FKS
                + "), (SELECT COUNT(*) FROM ConstraintDefinition WHERE CONSTRAINT_NAME" + FKS + ")");
    }

    @Test
    void taskEngineDD() throws Exception {
        try (ProductHome ph = taskEngineHome()) {
            // Only the DD processor runs here. Afterwards the columns are widened in both the
            // schema and ColumnDetails, seven WorkEngine tables belong to TaskEngine's application
            // at order 7, and all five keys are gone from both places.
            assertEquals(1, ph.run("install", TaskEngineDDPostProcessor.class.getName()), ph.output);
            String widened = "COLUMN_NAME:150,DEFAULT_VALUE:255,DISPLAY_NAME:150,GENERATOR_NAME:250,NAME_COLUMN:150,VALUE:255";
            assertEquals(widened, ph.query("SELECT COLUMN_NAME, CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE()"
                    + " AND TABLE_NAME IN ('ColumnDetails', 'AllowedValues') AND CHARACTER_MAXIMUM_LENGTH >= 150 ORDER BY 1"));
            assertEquals(widened, ph.query("SELECT COLUMN_NAME, MAX_SIZE FROM ColumnDetails c JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID"
                    + " WHERE TABLE_NAME IN ('ColumnDetails', 'AllowedValues') AND MAX_SIZE >= 150 ORDER BY 1"));
            assertEquals("7:Calendar,Composite,Default_Task_Input,Periodic,Schedule,Schedule_Audit,Task_Input", ph.query("SELECT MODULEORDER,"
                    + " GROUP_CONCAT(TABLE_NAME ORDER BY TABLE_NAME) FROM Module JOIN SB_Applications ON APPL_NAME = MODULENAME"
                    + " JOIN TableDetails t ON t.APPL_ID = SB_Applications.APPL_ID WHERE MODULENAME = 'TaskEngine' GROUP BY MODULEORDER"));
            assertEquals("0:0", fks(ph));
        }
    }

    @Test
    void taskEngine() throws Exception {
        try (ProductHome ph = taskEngineHome()) {
            assertEquals(1, ph.run("install", TaskEngineDDPostProcessor.class.getName()), ph.output);
            assertEquals(1, ph.run("install", TaskEnginePostProcessor.class.getName()), ph.output);
            // Traced from the seed, each template becomes a task with the same id and name. The
            // new ADMIN_STATUS takes the old OPERATIONAL_STATUS: 4 and 3 in Scheduled_Task, 3 and
            // 4 in Task_Input. IS_COMMISSIONED is false for SERVER_ID -1 and true for 5, and the
            // audit's WORKFLOW_* values move to TASK_*.
            assertEquals("7:wf7:1,8:wf8:1|" + "1:7:4,2:8:3|1:1:7:3:false,2:2:8:4:true|7:wf7:done", String.join("|",
                    ph.query("SELECT TASK_ID, NAME, CLASS = 'com.adventnet.workengine.internal.WorkFlowExecution' FROM TaskEngine_Task ORDER BY 1"),
                    ph.query("SELECT SCHEDULE_ID, TASK_ID, ADMIN_STATUS FROM Scheduled_Task ORDER BY 1"),
                    ph.query("SELECT ID, SCHEDULE_ID, TASK_ID, ADMIN_STATUS, ELT(IS_COMMISSIONED + 1, 'false', 'true') FROM Task_Input ORDER BY 1"),
                    ph.query("SELECT TASK_ID, TASK_NAME, TASK_EXECUTION_STATUS FROM Schedule_Audit")));
            String in = " IN ('Task_Input', 'Default_Task_Input', 'Schedule_Audit', 'Periodic', 'Schedule') GROUP BY 1 ORDER BY 1";
            // The schema columns of the five tables must equal those recorded in ColumnDetails.
            assertEquals(ph.query("SELECT TABLE_NAME, GROUP_CONCAT(COLUMN_NAME ORDER BY COLUMN_NAME) FROM information_schema.COLUMNS"
                    + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME" + in), ph.query("SELECT TABLE_NAME, GROUP_CONCAT(COLUMN_NAME ORDER BY COLUMN_NAME)"
                    + " FROM ColumnDetails c JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE TABLE_NAME" + in));
            // Task_Input shrinks to six columns, and Default_Task_Input drops TEMPLATE_ID and
            // widens VARIABLE_VALUE to 300. Schedule keeps only ID, and Periodic gains
            // EXECUTE_IMMEDIATELY.
            assertEquals("Default_Task_Input:INSTANCE_ID bigint(20),VARIABLE_NAME varchar(100),VARIABLE_VALUE varchar(300),"
                        + "Periodic:EXECUTE_IMMEDIATELY tinyint(1),ID bigint(20),Schedule:ID bigint(20),Schedule_Audit:ID bigint(20),"
                        + "TASK_EXECUTION_STATUS varchar(20),TASK_ID bigint(20),TASK_NAME varchar(150),Task_Input:ADMIN_STATUS bigint(20),ID bigint(20),"
                        + "IS_COMMISSIONED tinyint(1),SCHEDULE_ID bigint(20),SCHEDULE_TIME datetime,TASK_ID bigint(20)", ph.query("SELECT TABLE_NAME,"
                        + " GROUP_CONCAT(COLUMN_NAME, ' ', COLUMN_TYPE ORDER BY COLUMN_NAME) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME" + in));
            // Task_Input_FK1 now references Scheduled_Task on both SCHEDULE_ID and TASK_ID.
            assertEquals("Default_Task_Input:PRIMARY:INSTANCE_ID:null,Default_Task_Input:PRIMARY:VARIABLE_NAME:null,Task_Input:PRIMARY:ID:null"
                    + ",Task_Input:Task_Input_FK1:SCHEDULE_ID:Scheduled_Task,Task_Input:Task_Input_FK1:TASK_ID:Scheduled_Task", ph.query("SELECT TABLE_NAME,"
                    + " CONSTRAINT_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = DATABASE()"
                    + " AND TABLE_NAME IN ('Default_Task_Input', 'Task_Input') ORDER BY 1, 2, ORDINAL_POSITION"));
            // The first value counts tables whose TABLE_ORDER differs from ten times its rank (the
            // number of orders at most its own). A result of 0 means the orders run 10, 20, 30
            // with no gap or tie, so the third table must have 30. The second value lists the
            // tables from TaskEngine_Task onward, in order.
            assertEquals("0:TaskEngine_Task,Scheduled_Task,Task_Input,Default_Task_Input,Working_Hours,Calendar_Periodicity", ph.query("SELECT"
                    + " (SELECT COUNT(*) FROM TableDetails a WHERE TABLE_ORDER <> 10 * (SELECT COUNT(*) FROM TableDetails b WHERE b.TABLE_ORDER <= a.TABLE_ORDER)),"
                    + " GROUP_CONCAT(TABLE_NAME ORDER BY TABLE_ORDER) FROM TableDetails WHERE TABLE_ORDER >= (SELECT TABLE_ORDER FROM TableDetails WHERE TABLE_NAME = 'TaskEngine_Task')"));
            // Schedule_Pers, now under TaskEngine, has Schedule at index 1 and
            // Calendar_Periodicity at index 4 through Calendar_Periodicity_FK1. Task_Input_Pers
            // keeps no constituent row.
            assertEquals("Schedule_Pers:TaskEngine:Schedule:1:null,Schedule_Pers:TaskEngine:Calendar_Periodicity:4:Calendar_Periodicity_FK1", ph.query(
                    "SELECT PERSONALITYNAME, MODULENAME, t.TABLE_NAME, TABLEINDEX, CONSTRAINT_NAME FROM PersonalityConfiguration p JOIN ConstituentTable c"
                    + " ON c.PERSONALITYID = p.PERSONALITYID JOIN TableDetails t ON c.TABLEID = t.TABLE_ID"
                    + " LEFT JOIN ConstraintDefinition d ON c.FKCONSTRAINT_ID = d.CONSTRAINT_ID ORDER BY TABLEINDEX"));
        }
    }
}
