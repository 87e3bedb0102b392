package com.adventnet.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Copies one entry of a jar out to a folder: the entry a/b/c.xml of the jar is written to
 * destDir/a/b/c.xml, folders made as needed.
 */
public class JarExtract {

    public static void extract(String destDir, String jarFile, String entryName) throws Exception {
	JarFile jar = new JarFile(jarFile);
	try {
	    ZipEntry entry = jar.getEntry(entryName);
	    if(entry == null) {
		throw new FileNotFoundException(entryName + " in " + jarFile);
	    }
	    // The entry name uses '/' separators and is resolved under destDir, e.g. x plus a/b/c.xml
	    // gives x/a/b/c.xml.
	    File target = new File(destDir, entryName);
	    target.getParentFile().mkdirs();
	    InputStream in = jar.getInputStream(entry);
	    try {
		// A copy left by an earlier extract is overwritten.
		Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	    }
	    finally {
		in.close();
	    }
	}
	finally {
	    jar.close();
	}
    }
}
