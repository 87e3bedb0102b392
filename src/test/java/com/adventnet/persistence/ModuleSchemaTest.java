/*
 * Runs SchemaJobProcessor jobs against module Shop in a child JVM and reads their results from
 * answer.txt in the product home. One test first shows that a data dictionary violating its DTD
 * fails registration. It then registers the valid dictionary and copies its data into a second
 * database.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Module registration, data import and the small helpers on module Shop, and a DD file that breaks the DTD. */
class ModuleSchemaTest {

    /**
     * Part has a two-column key, two foreign keys to Item with different constraint codes, and a
     * unique key, so the description text covers each key kind.
     */
    static final String DD = "<!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\"><data-dictionary name=\"Shop\">"
            + "<table name=\"Item\"><column name=\"ITEM_ID\" type=\"BIGINT\" nullable=\"false\" generator=\"Item.ITEM_ID\"/>"
            + "<column name=\"NAME\" type=\"CHAR\" max-size=\"50\" nullable=\"false\" unique=\"true\"/>"
            + "<column name=\"KIND\" type=\"CHAR\" max-size=\"5\" default=\"A\"><allowed-value>A</allowed-value><allowed-value>B</allowed-value></column>"
            + "<primary-key name=\"Item_PK\" columns=\"ITEM_ID\"/><index name=\"Item_IDX1\" columns=\"KIND NAME\"/></table>"
            + "<table name=\"Part\"><column name=\"ITEM_ID\" type=\"BIGINT\"/><column name=\"NO\" type=\"INTEGER\"/>"
            + "<column name=\"REF\" type=\"BIGINT\"/><primary-key name=\"Part_PK\" columns=\"ITEM_ID NO\"/>"
            + "<foreign-key name=\"Part_FK1\" master=\"Item\" columns=\"ITEM_ID\" references=\"ITEM_ID\" constraints=\"1\" bidirectional=\"true\"/>"
            + "<foreign-key name=\"Part_FK2\" master=\"Item\" columns=\"REF\" references=\"ITEM_ID\" constraints=\"2\"/>"
            + "<unique-key name=\"Part_UK1\" columns=\"REF NO\"/></table></data-dictionary>";

    /**
     * Return code 1 is required before answer.txt is read, so a failed job cannot leave an older
     * answer to be checked.
     */
    static String answer(ProductHome ph, String... job) throws Exception {
        assertEquals(1, ph.run("install", SchemaJobProcessor.class.getName(), job), ph.output);
        return Files.readString(ph.file("answer.txt").toPath());
    }

    @Test
    void registerImportLookUp() throws Exception {
        try (ProductHome ph = new ProductHome(true)) {
            // NUMBER is not an allowed column type, so the XML parse fails; the message must name
            // the value.
            ph.write("conf/Shop/data-dictionary.xml", DD.replace("\"INTEGER\"", "\"NUMBER\""));
            assertEquals(9, ph.run("install", SchemaJobProcessor.class.getName(), "job=addModule"), ph.output);
            assertTrue(ph.error.startsWith("org.xml.sax.SAXParseException") && ph.error.contains("\"NUMBER\""), ph.error);

            ph.write("conf/Shop/data-dictionary.xml", DD);
            String[] dds = answer(ph, "job=addModule").split("\n");
            // The job writes two descriptions of the dictionary, one per line, which must be
            // equal.
            assertEquals(dds[1], dds[0]);
            assertTrue(dds[0].contains("[A, B], null] PK Item_PK[ITEM_ID] UK [] IDX [Item_IDX1[KIND, NAME]]")
                    && dds[0].contains("1 true FK Part_FK2[REF]->Item[ITEM_ID] 2 false UK [Part_UK1[REF, NO]]"), dds[0]);
            String other = ph.dbName + "_to", items = "SELECT * FROM Item ORDER BY 1;SELECT * FROM Part ORDER BY 1, 2";
            // The second database gets empty copies of Item and Part, while the source gets two
            // items and two parts, one with a NULL REF.
            ph.query("CREATE DATABASE " + other + ";CREATE TABLE " + other + ".Item LIKE Item;CREATE TABLE " + other + ".Part LIKE Part;"
                    + "INSERT INTO Item VALUES (1, 'pen', 'A'), (2, 'ink', 'B');INSERT INTO Part VALUES (1, 1, 2), (1, 2, NULL)");
            try {
                assertEquals("[true, false, false, ITEM_ID, null, [Module, Item, Part], 2]",
                        answer(ph, "job=data", "from=" + ph.dbName, "to=" + other));
                // The rows copied into the second database must match the source row for row.
                assertEquals(ph.query(items), ph.query(items.replace("FROM ", "FROM " + other + ".")));
            } finally {
                // ProductHome.close drops only its own database, so the extra one is dropped here,
                // even when an assert fails.
                ph.query("DROP DATABASE " + other);
            }
        }
    }
}
