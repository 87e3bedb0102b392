/*
 * Checks three things on module Shop, each run as a child JVM install. First, a personality
 * configuration is backed up and then updated from a changed XML file. Second, dynamic value
 * handlers are loaded, and malformed handler XML fails. Third, a data dictionary is assembled from
 * the files listed in dd-files.xml.
 */
package com.adventnet.persistence;

import static com.adventnet.persistence.DoXmlUpdateTest.mappings;
import static com.adventnet.persistence.DoXmlUpdateTest.shop;
import static com.adventnet.persistence.DoXmlUpdateTest.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Personality update and backup, dynamic value handlers, a DD read from dd-files.xml. */
class PersonalityDvhTest {

    static final String PERS = "conf/Shop/personality-configuration.xml";
    /**
     * Yields each constituent table of ItemPers as name:index:FK constraint name, with null when
     * there is no constraint, ordered by index.
     */
    static final String MEMBERS = "SELECT TABLE_NAME, TABLEINDEX, CONSTRAINT_NAME FROM ConstituentTable c"
            + " JOIN PersonalityConfiguration p ON c.PERSONALITYID = p.PERSONALITYID JOIN TableDetails t ON c.TABLEID = t.TABLE_ID"
            + " LEFT JOIN ConstraintDefinition d ON c.FKCONSTRAINT_ID = d.CONSTRAINT_ID WHERE PERSONALITYNAME = 'ItemPers' ORDER BY TABLEINDEX";

    /**
     * ItemPers with Item as its mandatory table 1, followed by the given members.
     */
    static String pers(String members) {
        return xml("<PersonalityConfiguration PERSONALITYID=\"ItemPers\" PERSONALITYNAME=\"ItemPers\"/>"
                + "<ConstituentTable PERSONALITYID=\"ItemPers\" TABLEID=\"Item\" TABLEINDEX=\"1\" ISMANDATORY=\"true\"/>" + members);
    }

    @Test
    void personalityChangedAndBackedUp() throws Exception {
        try (ProductHome ph = shop(PERS, pers(""))) {
            assertEquals("Item:1:null", ph.query(MEMBERS));
            String[] backup = {"install", HelperJobProcessor.class.getName(), "job=persBackup"};
            ph.writePatch("conf/mappings.xml", mappings("do-xml"));
            // With only a do-xml mapping, the backup job returns 0 and is expected to write
            // nothing.
            assertEquals(0, ph.run(backup[0], backup[1], backup[2]), ph.output);
            ph.write("Patch/SP1/main/" + PERS, pers(""));
            // The installed file adds ItemNote at index 2 through ItemNote_FK1, while the patch
            // copy keeps the old content.
            ph.write(PERS, pers("<ConstituentTable PERSONALITYID=\"ItemPers\" TABLEID=\"ItemNote\" TABLEINDEX=\"2\" FKCONSTRAINT_ID=\"ItemNote_FK1\"/>"));
            ph.writePatch("conf/mappings.xml", mappings("pers-xml", PERS, "4", "1", ""));
            assertEquals(1, ph.run(backup[0], backup[1], backup[2]), ph.output);
            // With a pers-xml mapping for the file, the job returns 1 and writes backup/pers.xml.
            assertTrue(Files.readString(ph.file("Patch/SP1/main/backup/pers.xml").toPath()).contains("<ConstituentTable "));

            assertEquals(1, ph.run("install", DefaultPostProcessor.class.getName()), ph.output);
            // The post install applies the change, so ItemNote joins at index 2 with its
            // constraint.
            assertEquals("Item:1:null,ItemNote:2:ItemNote_FK1", ph.query(MEMBERS));
        }
    }

    @Test
    void dynamicValueHandlers() throws Exception {
        try (ProductHome ph = shop()) {
            ph.write("conf/Shop/dynamic-value-handlers.xml",
                    "<dynamic-value-handlers><handler table=\"Item\" column=\"PRICE\" class=\"shop.PriceHandler\"/></dynamic-value-handlers>");
            ph.writePatch("conf/mappings.xml", "<mappings/>");
            assertEquals(1, ph.run("install", DefaultPostProcessor.class.getName()), ph.output);
            StringBuilder log = new StringBuilder();
            // All log files are joined, since the handler map may be logged in any of them.
            for (File f : ph.file("logs").listFiles()) {
                log.append(Files.readString(f.toPath()));
            }
            assertTrue(log.indexOf("{Item.PRICE=shop.PriceHandler}") >= 0, log.toString());
            // Unclosed handler XML makes the post install return 9.
            ph.write("conf/Shop/dynamic-value-handlers.xml", "<dynamic-value-handlers><handler table=\"Item\">");
            assertEquals(9, ph.run("install", DefaultPostProcessor.class.getName()), ph.output);
        }
    }

    /**
     * A one-table dictionary for Shop with an ID primary key.
     */
    static String dd(String table) {
        return "<?xml version=\"1.0\"?><!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\"><data-dictionary name=\"Shop\">"
                + "<table name=\"" + table + "\"><column name=\"ID\" type=\"BIGINT\"/><primary-key name=\"" + table
                + "_PK\" columns=\"ID\"/></table></data-dictionary>";
    }

    @Test
    void ddFilesJoined() throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            ph.write("conf/Shop/dd-files.xml", "<data><ConfFile URL=\"a.xml\"/><ConfFile URL=\"b.xml\"/></data>");
            ph.write("conf/Shop/a.xml", dd("A"));
            ph.write("conf/Shop/b.xml", dd("B"));
            // The job must return 1 for a dictionary that joins the tables of both listed files in
            // order.
            assertEquals(1, ph.run("install", HelperJobProcessor.class.getName(), "job=getDataDictionary",
                    "file=conf/Shop/dd-files.xml", "expect=Shop[A, B]"), ph.output);
        }
    }
}
