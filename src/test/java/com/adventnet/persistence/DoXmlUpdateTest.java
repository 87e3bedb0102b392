/*
 * Each test registers module Shop with a small two-table dictionary and some DO-XMLs. It then
 * writes a changed file's pre-patch copy under Patch/SP1/main and its new copy under conf, and
 * runs an install built from mappings. Results are checked with SQL on Item and ItemNote and on
 * the framework's ConfFile and UVHValues tables, which record each loaded file and its row
 * patterns.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.Do2XmlConverter;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** DO-XML update and revert: DefaultPostProcessor install / revert with a do-xml configuration. */
class DoXmlUpdateTest {

    /** Module Shop: Item (generated ITEM_ID) and ItemNote referring to it. */
    static final String DD = "<?xml version=\"1.0\"?><!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\">"
            + "<data-dictionary name=\"Shop\"><table name=\"Item\">"
            + "<column name=\"ITEM_ID\" type=\"BIGINT\" nullable=\"false\" generator=\"Item.ITEM_ID\"/>"
            + "<column name=\"NAME\" type=\"CHAR\" max-size=\"50\"/><column name=\"PRICE\" type=\"INTEGER\"/>"
            + "<primary-key name=\"Item_PK\" columns=\"ITEM_ID\"/></table><table name=\"ItemNote\">"
            + "<column name=\"NOTE_ID\" type=\"BIGINT\" nullable=\"false\" generator=\"ItemNote.NOTE_ID\"/>"
            + "<column name=\"ITEM_ID\" type=\"BIGINT\"/><column name=\"NOTE\" type=\"CHAR\" max-size=\"50\"/>"
            + "<primary-key name=\"ItemNote_PK\" columns=\"NOTE_ID\"/><foreign-key name=\"ItemNote_FK1\" master=\"Item\""
            + " columns=\"ITEM_ID\" references=\"ITEM_ID\" constraints=\"1\"/></table></data-dictionary>";

    /**
     * ITEM_ID and NOTE_ID are generated columns, so the XML gives them names: the note refers to
     * the item named "pen". The patterns in UVHValues show these names, such as Item:item_id:pen.
     */
    static final String NOTE = "<ItemNote NOTE_ID=\"n1\" ITEM_ID=\"pen\" NOTE=\"blue\"/>";
    static final String OLD_ITEMS = xml(item("pen", 10) + item("ink", 5) + NOTE);
    /**
     * Against OLD_ITEMS, pen's price goes from 10 to 12, ink is removed, cup is added, and the
     * note is unchanged.
     */
    static final String NEW_ITEMS = xml(item("pen", 12) + item("cup", 3) + NOTE);
    static final String ITEMS = "SELECT NAME, PRICE FROM Item ORDER BY NAME";

    static String xml(String rows) {
        return "<data>" + rows + "</data>";
    }

    static String item(String name, int price) {
        return "<Item ITEM_ID=\"" + name + "\" NAME=\"" + name + "\" PRICE=\"" + price + "\"/>";
    }

    /** mappings.xml with one configuration; files: name, action, preference, populator (or ""). */
    static String mappings(String type, String... files) {
        StringBuilder b = new StringBuilder("<mappings><configuration name=\"c\" type=\"" + type
                + "\" class=\"com.adventnet.persistence.XML2DOUpdater\">");
        // Reads the files four values at a time; a count that is not a multiple of four runs past
        // the array's end. An empty populator leaves out the attribute, so the parser has no entry
        // for that file.
        for (int i = 0; i < files.length; i += 4) {
            b.append("<file name=\"" + files[i] + "\" action=\"" + files[i + 1] + "\" preference=\"" + files[i + 2] + "\""
                    + (files[i + 3].isEmpty() ? "" : " populator=\"" + files[i + 3] + "\"") + "/>");
        }
        return b.append("</configuration></mappings>").toString();
    }

    /** A product home with module Shop registered and the given DO-XMLs (path, content ...) loaded. */
    static ProductHome shop(String... files) throws Exception {
        ProductHome ph = new ProductHome(true);
        ph.write("conf/Shop/data-dictionary.xml", DD);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.length; i += 2) {
            ph.write(files[i], files[i + 1]);
            if (!files[i].endsWith("personality-configuration.xml")) { // loaded by addModuleWithoutConfFiles
                names.add(files[i]);
            }
        }
        // The job answers 5 when any file fails to load, so this assertion also checks every
        // DO-XML was loaded.
        assertEquals(1, ph.run("install", HelperJobProcessor.class.getName(), "job=addModule", "module=Shop",
                "files=" + String.join(",", names)), ph.output);
        return ph;
    }

    /** A configured ConfigurationPopulator: writes what it receives to populated.xml. */
    public static class Populator implements ConfigurationPopulator {
        public void populate(DataObject data) throws Exception {
            // Written relative to the run's working directory, where the test reads it back
            // through ph.file.
            Do2XmlConverter.transform(data, "populated.xml", true);
        }
    }

    @Test
    void addedRemovedModifiedThenReverted() throws Exception {
        // old.xml is loaded at first start only so the install can remove its row, mug.
        try (ProductHome ph = shop("conf/Shop/items.xml", OLD_ITEMS, "conf/Shop/old.xml", xml(item("mug", 7)))) {
            assertEquals("ink:5,mug:7,pen:10", ph.query(ITEMS));
            String ids = ph.query("SELECT i.ITEM_ID, NOTE_ID FROM Item i JOIN ItemNote n ON i.ITEM_ID = n.ITEM_ID");
            ph.write("Patch/SP1/main/conf/Shop/items.xml", OLD_ITEMS);
            ph.write("conf/Shop/items.xml", NEW_ITEMS);
            ph.write("conf/Shop/new.xml", xml(item("bag", 20)));
            ph.write("conf/Shop/extra.xml", xml(item("box", 1)));
            // Actions: items.xml 4, old.xml 5, new.xml 3, and extra.xml 3 with the populator. The
            // assertions below expect items.xml's diff applied, mug removed, bag added, and box
            // handed to the populator instead of stored in Item.
            ph.writePatch("conf/mappings.xml", mappings("do-xml", "conf/Shop/items.xml", "4", "1", "",
                    "conf/Shop/old.xml", "5", "1", "", "conf/Shop/new.xml", "3", "1", "",
                    "conf/Shop/extra.xml", "3", "1", Populator.class.getName()));

            assertEquals(1, ph.run("install", DefaultPostProcessor.class.getName()), ph.output);
            assertEquals("bag:20,cup:3,pen:12", ph.query(ITEMS));
            // The same ITEM_ID still joins the note, so pen was updated in place, not deleted and
            // re-added.
            assertEquals(ids, ph.query("SELECT i.ITEM_ID, NOTE_ID FROM Item i JOIN ItemNote n ON i.ITEM_ID = n.ITEM_ID"));
            // Only items.xml and new.xml remain registered; old.xml and extra.xml have no ConfFile
            // row.
            assertEquals("/conf/Shop/items.xml,/conf/Shop/new.xml", ph.query("SELECT URL FROM ConfFile WHERE URL LIKE '/conf/Shop/%' ORDER BY URL"));
            // The patterns follow the new items.xml: cup appears and ink is gone.
            assertEquals("Item:item_id:cup,Item:item_id:pen,ItemNote:note_id:n1", ph.query("SELECT PATTERN FROM UVHValues u"
                    + " JOIN ConfFile f ON u.FILEID = f.FILEID WHERE URL = '/conf/Shop/items.xml' ORDER BY PATTERN"));
            assertTrue(Files.readString(ph.file("populated.xml").toPath()).contains("NAME=\"box\""));

            // The revert runs from bin with server.home one level up, so its paths must resolve
            // against that home rather than the working directory.
            ph.workDir = ph.file("bin");
            ph.options.add("-Dserver.home=..");
            assertEquals(1, ph.run("revert", DefaultPostProcessor.class.getName()), ph.output);
            // Every row returns, including mug from old.xml, and the note still links to the
            // original ITEM_ID.
            assertEquals("ink:5,mug:7,pen:10", ph.query(ITEMS));
            assertEquals(ids, ph.query("SELECT i.ITEM_ID, NOTE_ID FROM Item i JOIN ItemNote n ON i.ITEM_ID = n.ITEM_ID"));
        }
    }

    @ParameterizedTest
    @CsvSource({"1, 12", "2, 99"})
    void rowChangedByTheUser(String preference, String price) throws Exception {
        try (ProductHome ph = shop("conf/Shop/items.xml", OLD_ITEMS)) {
            // Simulates a user's edit made directly in the database after first start.
            ph.query("UPDATE Item SET PRICE = 99 WHERE NAME = 'pen'");
            ph.write("Patch/SP1/main/conf/Shop/items.xml", OLD_ITEMS);
            ph.write("conf/Shop/items.xml", NEW_ITEMS);
            ph.writePatch("conf/mappings.xml", mappings("do-xml", "conf/Shop/items.xml", "4", preference, ""));
            assertEquals(1, ph.run("install", DefaultPostProcessor.class.getName()), ph.output);
            assertEquals("cup:3,pen:" + price, ph.query(ITEMS));
        }
    }
}
