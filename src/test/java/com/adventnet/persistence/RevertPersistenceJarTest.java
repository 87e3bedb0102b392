package com.adventnet.persistence;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The revert processors put the backed-up data-dictionary.xml back into lib/AdvPersistence.jar. */
class RevertPersistenceJarTest {

    static final String DD = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";

    @Test
    void defaultPostProcessorForRevert() throws Exception {
        restores("com.adventnet.persistence.DefaultPostProcessorForRevert");
    }

    @Test
    void postMigrationUpdatorForRevert() throws Exception {
        restores("com.adventnet.persistence.PostMigrationUpdatorForRevert");
    }

    void restores(String processor) throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            Map<String, String> jar = new LinkedHashMap<>();
            jar.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n");
            jar.put(DD, "<data-dictionary name=\"Persistence\"><!-- patched --></data-dictionary>");
            jar.put("com/adventnet/persistence/Stored.class", "\u00ca\u00fe\u0000\u0001\u00ff");
            jar.put("com/adventnet/persistence/Other.txt", "other entry ".repeat(50));
            writeJar(ph.file("lib/AdvPersistence.jar"), jar);
            String old = "<data-dictionary name=\"Persistence\"><!-- before the patch --></data-dictionary>";
            writeJar(ph.file("Patch/SP1/main/lib/AdvPersistence.jar"), Map.of(DD, old));

            assertEquals(1, ph.run("revert", processor), ph.output);

            jar.put(DD, old);
            Map<String, String> after = new LinkedHashMap<>();
            try (ZipFile zip = new ZipFile(ph.file("lib/AdvPersistence.jar"))) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    after.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), ISO_8859_1));
                }
            }
            assertEquals(List.copyOf(jar.entrySet()), List.copyOf(after.entrySet()));
        }
    }

    /** Writes a jar of the entries (bytes in ISO-8859-1), *.class entries stored, the others deflated. */
    static void writeJar(File file, Map<String, String> entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                byte[] bytes = e.getValue().getBytes(ISO_8859_1);
                ZipEntry entry = new ZipEntry(e.getKey());
                if (e.getKey().endsWith(".class")) {
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(bytes.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(bytes);
            }
        }
    }
}
