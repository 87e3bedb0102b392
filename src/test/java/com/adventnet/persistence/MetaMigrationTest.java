/*
 * Tests three meta-schema migrations. Each test builds a database with StartDBPreProcessor, alters
 * it with SQL into the starting layout, then runs install and revert of one preprocessor, each in
 * its own child JVM through ProductHome.run. The runs share state only through the database and
 * the files of the product home, so every check is a ProductHome.query or a file read after the
 * run. The tests expect 1 from a successful run and 9 from a refused or failed one, with the
 * refusal text in ph.error.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** M3 to M4, M3.1 to M4.1, M4 to M4.6: install then revert (new JVM) on databases made at the version they start from. */
class MetaMigrationTest {

    /**
     * Drops TABLE_ORDER from TableDetails and its meta row from ColumnDetails, so the migration
     * has to add the column back.
     */
    static final String NO_ORDER = "ALTER TABLE TableDetails DROP TABLE_ORDER;DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'TABLE_ORDER'";
    /**
     * Yields the TABLE_ORDER column type, then a count of rows whose TABLE_ORDER differs from
     * TABLE_ID * 10. The <=> comparison is null-safe, so a NULL order also counts. "bigint(20),0"
     * therefore means every row got its value, e.g. TABLE_ID 3 gives 30.
     */
    static final String ORDER = column("TABLE_ORDER") + ";SELECT COUNT(*) FROM TableDetails WHERE NOT TABLE_ORDER <=> TABLE_ID * 10";
    /**
     * The caller appends a quoted column name, so this must end with "COLUMN_NAME = ". It picks
     * the ColumnDetails meta rows of the ColumnDetails table itself.
     */
    static final String DATA_TYPE = " FROM ColumnDetails c JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE TABLE_NAME = 'ColumnDetails' AND COLUMN_NAME = ";

    /** A product home after its first start (StartDBPreProcessor), then the SQL. */
    static ProductHome old(String sql) throws Exception {
        ProductHome ph = new ProductHome(true);
        ph.writePatch("conf/mappings.xml", "<mappings/>");
        // Return code 1 is required here, so a broken first start fails the test before the SQL
        // runs on a half-made schema.
        assertEquals(1, ph.run("install", StartDBPreProcessor.class.getName()), ph.output);
        // Runs after the first start, so the SQL alters the freshly made schema.
        ph.query(sql);
        return ph;
    }

    /**
     * A name with no matching column gives no rows, so ph.query returns "", which the tests use to
     * check absence.
     */
    static String column(String name) {
        return "SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND COLUMN_NAME = '" + name + "'";
    }

    /**
     * M3 to M4: pre step (refused while the port in bin/.lock is held), post step (Bean/Service UVH values made with
     * each row's own id, TABLE_IDs filled, bean.xml diff applied with them), revert.
     */
    @Test
    void m3ToM4() throws Exception {
        // Yields the sorted allowed values of ColumnDetails.DATA_TYPE, then the SEQNAME column
        // type.
        String types = "SELECT VALUE FROM AllowedValues WHERE COLUMN_ID IN (SELECT c.COLUMN_ID" + DATA_TYPE + "'DATA_TYPE') ORDER BY 1;" + column("SEQNAME");
        // Starts without TABLE_ORDER, with an extra 'CHAR' allowed value and one row each in
        // CustomViewServiceProviders and AdventNetErrorCode. Later, these two tables must
        // contribute no rows to the query.
        try (ProductHome ph = old(NO_ORDER + ";INSERT INTO AllowedValues SELECT c.COLUMN_ID, 'CHAR'" + DATA_TYPE + "'DATA_TYPE';"
                + "INSERT INTO CustomViewServiceProviders VALUES ('p');INSERT INTO AdventNetErrorCode VALUES (7)")) {
            // Empty files that the install is expected to delete.
            File providers = ph.write("conf/CustomView/customview-service-providers.xml", ""), codes = ph.write("conf/Persistence/error-codes.xml", "");
            // The socket holds an ephemeral port while its number sits in bin/.lock, so the pre
            // step must refuse with 9.
            try (ServerSocket held = new ServerSocket(0)) {
                ph.write("bin/.lock", held.getLocalPort() + "\n");
                assertEquals(9, ph.run("install", M3M4PreProcessor.class.getName()), ph.output);
                assertEquals("DBPort is already in use. Hence free the port.", ph.error);
            }
            // Unclosed XML makes the install fail; the next check proves TABLE_ORDER was not
            // added.
            ph.writePatch("conf/mappings.xml", "<mappings>");
            assertEquals(9, ph.run("install", M3M4PreProcessor.class.getName()), ph.output);
            assertEquals("", ph.query(column("TABLE_ORDER")));
            ph.writePatch("conf/mappings.xml", "<mappings/>");
            // Runs from bin with server.home set one level up, so the home must come from the
            // property and not from the working directory.
            ph.workDir = ph.file("bin");
            ph.options.add("-Dserver.home=..");
            assertEquals(1, ph.run("install", M3M4PreProcessor.class.getName()), ph.output);
            // Reset, so later runs use the home as working directory with no extra options.
            ph.workDir = null;
            ph.options.clear();
            assertEquals("bigint(20),0", ph.query(ORDER));
            // CHAR survives the migration, SBLOB and SCHAR are added, SEQNAME is widened to
            // varchar(100), and the two seeded tables are left empty.
            assertEquals("CHAR,SBLOB,SCHAR,varchar(100)", ph.query(types + ";SELECT * FROM CustomViewServiceProviders;SELECT * FROM AdventNetErrorCode"));
            assertFalse(providers.exists() || codes.exists());

            String m = ph.query("SELECT MODULE_ID FROM Module"), bean = "<Bean BEAN_ID=\"Persistence\" MODULE_ID=\"" + m + "\" BEAN_NAME=\"Persistence\"/>";
            // Rows as the older layout holds them: conf files 100 (bean.xml) and 101
            // (service.xml), Bean 5 with interceptor 6, Service 9 with property 11, and one
            // existing UVH pattern without a TABLE_ID.
            ph.query("INSERT INTO ConfFile VALUES (100, '/conf/Persistence/bean.xml'), (101, '/conf/Persistence/service.xml');INSERT INTO Bean VALUES (5, "
                    + m + ", 'Persistence');INSERT INTO BeanInterceptor VALUES (6, 5, 'i');INSERT INTO Service VALUES (9, " + m + ", 'Svc');"
                    + "INSERT INTO ServiceProperties VALUES (11, 9, 'q');"
                    + "INSERT INTO UVHValues (FILEID, PATTERN) VALUES (101, 'Service:service_id:Old')");
            // The patch copy lacks the BeanProperties element that the installed copy has, so the
            // do-xml mapping with action 4 must insert it.
            ph.write("Patch/SP1/main/conf/Persistence/bean.xml", "<b>" + bean + "</b>");
            ph.write("conf/Persistence/bean.xml", "<b>" + bean + "<BeanProperties BEANPROP_ID=\"Persistence-q\" BEAN_ID=\"Persistence\" PROPERTY=\"q\"/></b>");
            ph.write("conf/Persistence/conf-files.xml", "<c><ConfFile URL=\"bean.xml\"/></c>");
            ph.writePatch("conf/mappings.xml", "<mappings><configuration name=\"b\" type=\"do-xml\" class=\"com.adventnet.persistence.XML2DOUpdater\">"
                    + "<file name=\"conf/Persistence/bean.xml\" action=\"4\" preference=\"1\"/></configuration></mappings>");
            assertEquals(1, ph.run("install", M3M4PostProcessor.class.getName()), ph.output);
            // Each row's UVH pattern is named by its own value, e.g. Persistence or Svc. Child
            // rows are named parent-value, e.g. Persistence-i. Each gets the FILEID of its conf
            // file and a TABLE_ID, and the pre-existing Old pattern gets its TABLE_ID too.
            assertEquals("Bean:bean_id:Persistence:100:Bean,BeanInterceptor:bean_incp_id:Persistence-i:100:BeanInterceptor,BeanProperties:beanprop_id:Persistence-q:100:"
                    + "BeanProperties,Service:service_id:Old:101:Service,Service:service_id:Svc:101:Service,ServiceProperties:serviceprop_id:Svc-q:101:ServiceProperties",
                    ph.query("SELECT PATTERN, FILEID, TABLE_NAME FROM UVHValues u LEFT JOIN TableDetails t ON u.TABLE_ID = t.TABLE_ID ORDER BY 1"));
            // In pattern order the GENVALUES are the row ids 5, 6, 9 and 11. Bean 5 now has
            // property q, and both Bean and BeanProperties are recorded as populated by XML.
            assertEquals("5,6,9,11,5:q,Bean,BeanProperties", ph.query("SELECT GENVALUES FROM UVHValues WHERE PATTERN IN ('Bean:bean_id:Persistence',"
                    + " 'BeanInterceptor:bean_incp_id:Persistence-i', 'Service:service_id:Svc', 'ServiceProperties:serviceprop_id:Svc-q') ORDER BY 1;"
                    + "SELECT b.BEAN_ID, PROPERTY FROM Bean b JOIN BeanProperties p ON b.BEAN_ID = p.BEAN_ID;"
                    + "SELECT TABLE_NAME FROM Tabs_Populated_ByXml x JOIN TableDetails t ON x.TABLE_ID = t.TABLE_ID ORDER BY 1"));

            assertEquals(1, ph.run("revert", M3M4PreProcessor.class.getName()), ph.output);
            // After revert, TABLE_ORDER is gone (no row), SBLOB and SCHAR are removed, and SEQNAME
            // is back to varchar(50).
            assertEquals("CHAR,varchar(50)", ph.query(column("TABLE_ORDER") + ";" + types));
        }
    }

    @Test
    void m3_1ToM4_1() throws Exception {
        String patterns = "SELECT PATTERN FROM UVHValues ORDER BY 1";
        // A beans.xml property pattern without its owner prefix, which the install must rename.
        try (ProductHome ph = old(NO_ORDER + ";INSERT INTO ConfFile VALUES (100, '/conf/TreeView/beans.xml');INSERT INTO UVHValues"
                + " (FILEID, PATTERN) VALUES (100, 'BeanProperties:beanprop_id:CommunicationMode')")) {
            assertEquals(1, ph.run("install", M3_1_M4_1_PreProcessor.class.getName()), ph.output);
            assertEquals("bigint(20),0", ph.query(ORDER));
            // The pattern gains the TreeViewManager- prefix.
            assertEquals("BeanProperties:beanprop_id:TreeViewManager-CommunicationMode", ph.query(patterns));

            assertEquals(1, ph.run("revert", M3_1_M4_1_PreProcessor.class.getName()), ph.output);
            // Revert drops TABLE_ORDER again, so only the restored pattern remains.
            assertEquals("BeanProperties:beanprop_id:CommunicationMode", ph.query(column("TABLE_ORDER") + ";" + patterns));
        }
    }

    @Test
    void m4ToM4_6() throws Exception {
        // Yields the NAME_COLUMN type, then whether its meta row has the highest COLUMN_ID (1 or
        // 0) and its meta values.
        String added = column("NAME_COLUMN") + ";SELECT c.COLUMN_ID = (SELECT MAX(COLUMN_ID) FROM ColumnDetails), DATA_TYPE, ISNULLABLE, ISUNIQUE,"
                + " MAX_SIZE, DISPLAY_NAME" + DATA_TYPE + "'NAME_COLUMN'";
        try (ProductHome ph = old("ALTER TABLE ColumnDetails DROP NAME_COLUMN;DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'NAME_COLUMN'")) {
            ph.write("conf/Authentication/auth-conf.xml", "old");
            // The patch does not yet ship PreInstall/updatemanager/auth-conf.xml, so the install
            // fails and adds no column.
            assertEquals(9, ph.run("install", M4ToM4_6PreProcessor.class.getName()), ph.output);
            assertEquals("", ph.query(added));
            ph.write("Patch/SP1/main/PreInstall/updatemanager/auth-conf.xml", "new");
            assertEquals(1, ph.run("install", M4ToM4_6PreProcessor.class.getName()), ph.output);
            // The column is added as varchar(30) with meta CHAR, nullable, not unique, size 30, as
            // the newest ColumnDetails row.
            assertEquals("varchar(30),1:CHAR:1:0:30:NAME_COLUMN", ph.query(added));
            // The installed auth-conf.xml is replaced by the patch copy.
            assertEquals("new", Files.readString(ph.file("conf/Authentication/auth-conf.xml").toPath()));

            assertEquals(1, ph.run("revert", M4ToM4_6PreProcessor.class.getName()), ph.output);
            assertEquals("", ph.query(added));
        }
    }
}
