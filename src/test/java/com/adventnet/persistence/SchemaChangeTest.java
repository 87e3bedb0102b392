/*
 * Runs SchemaChangeProcessor on module Shop and checks the schema through information_schema and
 * the meta tables ColumnDetails, TableDetails and ConstraintDefinition. One test backfills new
 * columns, one diffs a changed dictionary and applies it, and one renames Cat's keys while Item's
 * foreign keys depend on them. Each test builds a fresh ProductHome, and the processor run
 * registers the dictionary that was written.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** New columns back-filled; data-model changes generated, applied, checked. */
class SchemaChangeTest {

    /**
     * Produces one string per column of the four tables: table.column, type, nullability and
     * default, with '-' when the default is SQL NULL.
     */
    static final String COLUMNS = "SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ' ', COLUMN_TYPE, ' ', IS_NULLABLE, ' ', COALESCE(COLUMN_DEFAULT, '-'))"
            + " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME IN ('Cat', 'Item', 'Tag', 'Gone') ORDER BY TABLE_NAME, ORDINAL_POSITION";

    /** The module Shop at its first version: Item before its later master Cat. */
    static ProductHome shop() throws Exception {
        // Item has a unique key on NAME and an index on CAT_ID but no foreign key, and Gone exists
        // only in this version.
        ProductHome ph = new ProductHome(true);
        ph.write("conf/Shop/data-dictionary.xml", dd("<table name=\"Item\">" + col("ITEM_ID", "BIGINT") + col("CAT_ID", "BIGINT")
                + col("NAME", "CHAR\" max-size=\"50") + col("OLD", "INTEGER") + "<primary-key name=\"Item_PK\" columns=\"ITEM_ID\"/>"
                + "<unique-key name=\"Item_UK1\" columns=\"NAME\"/><index name=\"Item_IDX1\" columns=\"CAT_ID\"/></table>"
                + "<table name=\"Gone\">" + col("G_ID", "BIGINT") + "<primary-key name=\"Gone_PK\" columns=\"G_ID\"/></table>"
                + cat("CAT_ID")));
        return ph;
    }

    static String dd(String tables) {
        return "<?xml version=\"1.0\"?><!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\"><data-dictionary name=\"Shop\">" + tables + "</data-dictionary>";
    }

    static String col(String name, String type) {
        return "<column name=\"" + name + "\" type=\"" + type + "\"/>";
    }

    /**
     * pk may name several columns, for example "CAT_ID NAME". NAME is a not-null CHAR of 50.
     */
    static String cat(String pk) {
        return "<table name=\"Cat\">" + col("CAT_ID", "BIGINT") + col("NAME", "CHAR\" max-size=\"50\" nullable=\"false")
                + "<primary-key name=\"Cat_PK\" columns=\"" + pk + "\"/></table>";
    }

    @Test
    void newColumnsBackFilledThenNotNull() throws Exception {
        try (ProductHome ph = shop()) {
            // Item 3 has CAT_ID 9, which no Cat row matches.
            assertEquals(1, ph.run("install", SchemaChangeProcessor.class.getName(), "job=backfill",
                    "sql=INSERT INTO Item (ITEM_ID, CAT_ID) VALUES (1, 1), (2, 2), (3, 9);INSERT INTO Cat VALUES (1, 'x'), (2, 'y')"), ph.output);
            // Items 1 and 2 take their category names x and y, and item 3 stays null.
            assertEquals("x,y,-", ph.query("SELECT COALESCE(LABEL, '-') FROM Item ORDER BY ITEM_ID"));
            assertEquals("3", ph.query("SELECT COUNT(DISTINCT SEQ) FROM Item"));
            // A CHAR without max-size ends up as varchar(255). SEQ became NOT NULL, while LABEL
            // did not.
            assertTrue(ph.query(COLUMNS).contains("Item.SEQ bigint(20) NO -,Item.LABEL varchar(255) YES"), ph.query(COLUMNS));
            // ColumnDetails agrees: SEQ has ISNULLABLE 0 and generator Item.SEQ, while LABEL has 1
            // and no generator.
            assertEquals("SEQ0Item.SEQ,LABEL1", ph.query("SELECT CONCAT(COLUMN_NAME, ISNULLABLE, COALESCE(GENERATOR_NAME, ''))"
                    + " FROM ColumnDetails WHERE COLUMN_NAME IN ('SEQ', 'LABEL') ORDER BY COLUMN_ID"));
        }
    }

    @Test
    void dataDictionaryChangesGeneratedAndApplied() throws Exception {
        try (ProductHome ph = shop()) {
            // Compared with shop(), Cat comes first and is keyed on (CAT_ID, NAME). Item widens
            // NAME to 100, adds NEWC as not-null with default 7, drops OLD, gains Item_FK with
            // constraints 1, and replaces Item_UK1 and Item_IDX1 with Item_UK2 and Item_IDX2. Tag
            // is new and Gone is removed.
            ph.write("new-dd.xml", dd(cat("CAT_ID NAME") + "<table name=\"Item\">" + col("ITEM_ID", "BIGINT") + col("CAT_ID", "BIGINT")
                    + col("NAME", "CHAR\" max-size=\"100") + col("NEWC", "INTEGER\" default=\"7\" nullable=\"false")
                    + "<primary-key name=\"Item_PK\" columns=\"ITEM_ID\"/><foreign-key name=\"Item_FK\" master=\"Cat\" columns=\"CAT_ID\" references=\"CAT_ID\" constraints=\"1\"/>"
                    + "<unique-key name=\"Item_UK2\" columns=\"NAME CAT_ID\"/><index name=\"Item_IDX2\" columns=\"NAME\"/></table>"
                    + "<table name=\"Tag\">" + col("TAG_ID", "BIGINT") + col("ITEM_ID", "BIGINT") + "<primary-key name=\"Tag_PK\" columns=\"TAG_ID\"/>"
                    + "<foreign-key name=\"Tag_FK\" master=\"Item\" columns=\"ITEM_ID\" references=\"ITEM_ID\"/></table>"));
            // There is one existing row, so adding the not-null NEWC relies on its default.
            assertEquals(1, ph.run("install", SchemaChangeProcessor.class.getName(), "job=dd",
                    "sql=INSERT INTO Item (ITEM_ID, NAME) VALUES (1, 'a')"), ph.output);
            String[] out = Files.readString(ph.file("out.txt").toPath()).split("\n");
            // The line starts with "true", then slots 0 to 12, each holding one change or none.
            // For example, slot 4 holds the added NEWC, slot 9 the new table Tag, slot 11 the
            // dropped Gone and slot 12 the removed OLD.
            assertEquals("true 0: 1:Item.Item_UK1/5; 2:Cat.Cat_PK/8; 3:Item.Item_IDX1/11; 4:Item.NEWC/1; 5:Item.NAME/2; 6:Item.Item_IDX2/10;"
                    + " 7:Cat.Cat_PK/9; 8:Item.Item_UK2/4; 9:Tag; 10:Item.Item_FK/6; 11:Gone; 12:Item.OLD/3;", out[0]);
            // After the apply, the parsed file must equal Shop as both metadata views see it.
            assertEquals(out[1], out[2]);
            assertEquals(out[1], out[3]);
            // These messages come from the processor's final loop, in query order.
            assertEquals("The default value should be set for adding a non-nullable column. TableName - Item ColumnName - NN", out[4]);
            assertEquals("Column with this name - MISSING doesnot exists in this table - Item", out[5]);
            // OLD is gone, NAME is varchar(100), and NEWC is NOT NULL with default 7.
            assertEquals("Cat.CAT_ID bigint(20) NO -,Cat.NAME varchar(50) NO -,Item.ITEM_ID bigint(20) NO -,Item.CAT_ID bigint(20) YES NULL,"
                    + "Item.NAME varchar(100) YES NULL,Item.NEWC int(11) NO 7,Tag.TAG_ID bigint(20) NO -,Tag.ITEM_ID bigint(20) YES NULL", ph.query(COLUMNS));
            // Each table's foreign-key indexes sort last. Item_FK (constraints 1) deletes with
            // CASCADE, and Tag_FK, which has no constraints attribute, deletes with RESTRICT.
            assertEquals("Cat.PRIMARY.CAT_ID,Cat.PRIMARY.NAME,Item.Item_IDX2.NAME,Item.Item_UK2.NAME,Item.Item_UK2.CAT_ID,Item.PRIMARY.ITEM_ID,"
                    + "Item.Item_FK.CAT_ID>Cat CASCADE,Tag.PRIMARY.TAG_ID,Tag.Tag_FK.ITEM_ID>Item RESTRICT", ph.query("SELECT CONCAT(s.TABLE_NAME, '.', INDEX_NAME, '.', COLUMN_NAME,"
                    + " COALESCE(CONCAT('>', REFERENCED_TABLE_NAME, ' ', DELETE_RULE), '')) FROM information_schema.STATISTICS s LEFT JOIN information_schema.REFERENTIAL_CONSTRAINTS r"
                    + " ON r.CONSTRAINT_SCHEMA = s.TABLE_SCHEMA AND r.TABLE_NAME = s.TABLE_NAME AND r.CONSTRAINT_NAME = INDEX_NAME WHERE TABLE_SCHEMA = DATABASE()"
                    + " AND s.TABLE_NAME IN ('Cat', 'Item', 'Tag') ORDER BY s.TABLE_NAME, r.TABLE_NAME IS NOT NULL, INDEX_NAME, SEQ_IN_INDEX"));
            // Gone has left TableDetails, and Cat is now ordered before Item.
            assertEquals("Cat,Item,Tag", ph.query("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME IN ('Cat', 'Item', 'Tag', 'Gone') ORDER BY TABLE_ORDER"));
        }
    }

    @Test
    void referredKeysChangedChildForeignKeysDroppedAndAddedAgain() throws Exception {
        // Only Cat's key names change, from Cat_PK to Cat_PK1 and from Cat_UK to Cat_UK1. Item,
        // whose foreign keys reference CAT_ID and NAME, is identical in both files.
        try (ProductHome ph = new ProductHome(true)) {
            String item = "<table name=\"Item\">" + col("ITEM_ID", "BIGINT") + col("CAT_ID", "BIGINT") + col("CAT_NAME", "CHAR")
                    + "<primary-key name=\"Item_PK\" columns=\"ITEM_ID\"/><foreign-key name=\"Item_FK1\" master=\"Cat\" columns=\"CAT_ID\" references=\"CAT_ID\"/>"
                    + "<foreign-key name=\"Item_FK2\" master=\"Cat\" columns=\"CAT_NAME\" references=\"NAME\"/></table>";
            ph.write("conf/Shop/data-dictionary.xml", dd(cat("CAT_ID").replace("</table>", "<unique-key name=\"Cat_UK\" columns=\"NAME\"/></table>") + item));
            ph.write("new-dd.xml", dd(cat("CAT_ID").replace("Cat_PK", "Cat_PK1").replace("</table>", "<unique-key name=\"Cat_UK1\" columns=\"NAME\"/></table>") + item));
            // A referencing row exists, so both foreign keys must be restored while data is
            // present.
            assertEquals(1, ph.run("install", SchemaChangeProcessor.class.getName(), "job=dd",
                    "sql=INSERT INTO Cat VALUES (1, 'x');INSERT INTO Item VALUES (1, 1, 'x')"), ph.output);
            // Both foreign keys exist again after the keys they reference were replaced.
            assertEquals("Item_FK1:Cat,Item_FK2:Cat", ph.query("SELECT CONSTRAINT_NAME, REFERENCED_TABLE_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS"
                    + " WHERE CONSTRAINT_SCHEMA = DATABASE() AND TABLE_NAME = 'Item' ORDER BY 1"));
            // ConstraintDefinition holds only the new names for Cat's keys.
            assertEquals("Cat_PK1:PK,Cat_UK1:UK,Item_FK1:FK,Item_FK2:FK,Item_PK:PK", ph.query("SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM ConstraintDefinition"
                    + " WHERE CONSTRAINT_NAME LIKE 'Cat%' OR CONSTRAINT_NAME LIKE 'Item%' ORDER BY 1"));
        }
    }
}
