/*
 * Each test builds a product home whose database is first loaded from one set of conf files, then
 * runs an install or revert of the example patch in it. Outcomes are compared through snapshots
 * from schema and row queries. schema reads both the database's information_schema and the
 * framework's meta tables, so a change made in one place but not the other shows up as a
 * difference.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * DD update, revert, revert after a failed install and the DD getters on a copy of the README's example: module
 * Shop's DD gains table ItemNote, column PRICE, a wider NAME and unique key Item_UK1; its items.xml changes rows.
 */
class DDUpdateTest {

    /**
     * OLD is the pre-patch conf. It is used as the starting conf and, in the failed-install test,
     * copied back before the revert.
     */
    static final String OLD = "example/home/Patch/SP1/main/conf", ITEMS = "SELECT NAME FROM Item ORDER BY NAME",
            MAPPINGS = "example/patch/conf/mappings.xml";

    /**
     * Files.walk visits a directory before its contents, so target folders exist before their
     * files are copied. Any database_params.conf is skipped, so the target's own copy stays.
     * REPLACE_EXISTING lets a later copy overwrite the same tree.
     */
    static void copy(String from, File to) throws Exception {
        Path src = Path.of(from);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.toPath().resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (!p.endsWith("database_params.conf")) {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The example's product home and patch with its own database, first started with the given conf files. */
    static ProductHome shop(String conf) throws Exception {
        ProductHome ph = new ProductHome(true);
        // The conf is copied before the first-start job, so the module's tables come from this
        // conf's dictionary.
        copy(conf, ph.file("conf"));
        assertEquals(1, ph.run("install", HelperJobProcessor.class.getName(), "job=addModule", "module=Shop", "files=conf/Shop/items.xml"),
                ph.output);
        // Copying example/home afterwards puts the new conf files in place while the database
        // still reflects the given conf. That gap is what the install has to close.
        copy("example/home", ph.home);
        ph.writePatch("conf/mappings.xml", Files.readString(Path.of(MAPPINGS)));
        return ph;
    }

    /** Shop's tables as the database and the meta tables hold them. */
    static String schema(ProductHome ph) throws Exception {
        // LIKE 'Item%' covers both Item and ItemNote. In the last query the ORDER clause becomes
        // "GROUP BY 1, 2 ORDER BY 1, 2", so GROUP_CONCAT joins each constraint's columns.
        String shop = " TABLE_NAME LIKE 'Item%' ORDER BY 1, 2";
        return ph.query("SELECT TABLE_NAME, ORDINAL_POSITION, COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND" + shop)
                + "\n" + ph.query("SELECT TABLE_NAME, CONSTRAINT_NAME, CONSTRAINT_TYPE FROM information_schema.TABLE_CONSTRAINTS"
                + " WHERE CONSTRAINT_SCHEMA = DATABASE() AND" + shop)
                + "\n" + ph.query("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, MAX_SIZE, ISNULLABLE FROM ColumnDetails"
                + " JOIN TableDetails USING (TABLE_ID) WHERE" + shop)
                + "\n" + ph.query("SELECT TABLE_NAME, CONSTRAINT_NAME, CONSTRAINT_TYPE, GROUP_CONCAT(COLUMN_NAME) FROM ConstraintDefinition"
                + " JOIN TableDetails USING (TABLE_ID) JOIN ConstraintColumns USING (CONSTRAINT_ID) JOIN ColumnDetails"
                + " USING (COLUMN_ID) WHERE" + shop.replace("ORDER", "GROUP BY 1, 2 ORDER"));
    }

    @Test
    void installWithDefaultListenerThenRevert() throws Exception {
        // fresh starts directly from the new conf and gives the schema a correct upgrade must
        // reach.
        try (ProductHome ph = shop(OLD); ProductHome fresh = shop("example/home/conf")) {
            String old = schema(ph);
            assertEquals(1, ph.run("install", DDTestProcessor.class.getName()), ph.output);
            assertEquals(schema(fresh), schema(ph));
            assertEquals("cup,pen", ph.query(ITEMS));
            // Dictionary name Shop, the handler-identity check true, then four change types with
            // one change each.
            assertEquals("Shop true 4=1 5=1 8=1 9=1", Files.readString(ph.file("getters.txt").toPath()).trim());

            assertEquals(1, ph.run("revert", DefaultPostProcessor.class.getName()), ph.output);
            // The revert must restore both the schema snapshot and the rows: ink comes back and
            // cup goes.
            assertEquals(old, schema(ph));
            assertEquals("ink,pen", ph.query(ITEMS));
        }
    }

    @Test
    void eachDDConfigurationGetsItsOwnClasses() throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            String dd = DDUpdator.class.getName(), test = DDTestProcessor.class.getName();
            // Configuration a names every class. b names only the updator, so it must get the
            // default dd listener and null pre- and post-classes. Each expected entry reads: name,
            // type, class, listener, pre, post, then a semicolon.
            ph.writePatch("conf/mappings.xml", "<mappings><configuration name=\"a\" type=\"dd\" class=\"" + dd + "\" listener=\"" + test
                    + "\" pre-class=\"" + test + "\" post-class=\"" + test + "\"/><configuration name=\"b\" type=\"dd\" class=\"" + dd + "\"/></mappings>");
            String expect = "a dd " + dd + " " + test + " " + test + " " + test + ";b dd " + dd + " " + DefaultDDChangeListener.class.getName() + " null null;";
            assertEquals(1, ph.run("install", HelperJobProcessor.class.getName(), "job=mappings", "expect=" + expect), ph.output);
        }
    }

    @Test
    void declinedChangeLeftOutThenRevertAfterFailedInstall() throws Exception {
        try (ProductHome ph = shop(OLD)) {
            String old = schema(ph);
            // Adds the test listener to each dd configuration of the example mappings by plain
            // text replacement.
            ph.writePatch("conf/mappings.xml", Files.readString(Path.of(MAPPINGS)).replace(
                    "type=\"dd\"", "type=\"dd\" listener=\"" + DDTestProcessor.class.getName() + "\""));
            // Declines alter operation 2 on Item's NAME column, the widening. NAME therefore stays
            // varchar(20) with MAX_SIZE 20 in both the database and ColumnDetails, while PRICE is
            // still added. ORDER BY 1 DESC sorts the varchar row first.
            ph.options.add("-Ddecline=Item 2 NAME");
            assertEquals(1, ph.run("install", DefaultPostProcessor.class.getName()), ph.output);
            assertEquals("varchar(20):20,int(11):0", ph.query("SELECT COLUMN_TYPE, MAX_SIZE FROM information_schema.COLUMNS i"
                    + " JOIN ColumnDetails c USING (COLUMN_NAME) WHERE TABLE_SCHEMA = DATABASE() AND i.TABLE_NAME = 'Item'"
                    + " AND COLUMN_NAME IN ('NAME', 'PRICE') ORDER BY 1 DESC"));
            // The declined change has a pre line but no post line. Every other change is logged
            // pre, then post, in this order.
            assertEquals("pre Item 1 PRICE,post Item 1 PRICE,pre Item 2 NAME,pre Item 4 Item_UK1,post Item 4 Item_UK1,"
                    + "pre create ItemNote,post create ItemNote", Files.readString(ph.file("ddlistener.txt").toPath()).trim().replace('\n', ','));

            // With UpdateOperation 1, DDUpdator.update reads each dictionary from the product home
            // instead of the backup directory. That is why the old conf is copied back into conf
            // first.
            ph.options.set(0, "-DUpdateOperation=1");
            copy(OLD, ph.file("conf"));
            assertEquals(1, ph.run("revert", DefaultPreProcessor.class.getName()), ph.output);
            // The full schema, including constraints and meta tables, must match the snapshot
            // taken before the install.
            assertEquals(old, schema(ph));
        }
    }
}
