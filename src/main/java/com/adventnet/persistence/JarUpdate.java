package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts the file ${server.dir}/entryName (where JarExtract left it) into a jar in place of its entry
 * entryName (added at the end when the jar has none). Every other entry is copied as it is; the new
 * jar is written beside the old one and then replaces it.
 */
public class JarUpdate {

    public static void update(String jarFile, String entryName) throws Exception {
	// Read from server.dir, so the entry must have been extracted there.
	File source = new File(System.getProperty("server.dir"), entryName);
	File jarPath = new File(jarFile).getAbsoluteFile();
	JarFile jar = new JarFile(jarPath);
	File temp = null;
	boolean done = false;
	try {
	    // The temp file sits in the jar's own directory, so the final move stays on one file
	    // system.
	    temp = File.createTempFile(jarPath.getName(), ".tmp", jarPath.getParentFile());
	    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
	    try {
		boolean replaced = false;
		Enumeration entries = jar.entries();
		while(entries.hasMoreElements()) {
		    ZipEntry entry = (ZipEntry)entries.nextElement();
		    if(entry.getName().equals(entryName)) {
			putFile(out, source, entryName);
			replaced = true;
		    }
		    else {
			ZipEntry copy = new ZipEntry(entry);
			// A deflated copy is compressed again, and its size may differ from the old one.
			// Clearing it lets ZipOutputStream compute the size. A STORED entry keeps the sizes
			// and CRC it needs.
			if(copy.getMethod() != ZipEntry.STORED) {
			    copy.setCompressedSize(-1);
			}
			out.putNextEntry(copy);
			copy(jar.getInputStream(entry), out);
			out.closeEntry();
		    }
		}
		// The jar had no such entry, so it is added after all the others.
		if(!replaced) {
		    putFile(out, source, entryName);
		}
	    }
	    finally {
		out.close();
	    }
	    // Reached only once the output is closed; on any earlier failure the temp file is deleted
	    // and the jar is left unchanged.
	    done = true;
	}
	finally {
	    jar.close();
	    if(!done && temp != null) {
		temp.delete();
	    }
	}
	// Replaces the jar only after the new one was fully written.
	Files.move(temp.toPath(), jarPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void putFile(ZipOutputStream out, File source, String entryName) throws Exception {
	ZipEntry entry = new ZipEntry(entryName);
	// The entry takes the file's last-modified time.
	entry.setTime(source.lastModified());
	out.putNextEntry(entry);
	copy(new FileInputStream(source), out);
	out.closeEntry();
    }

    private static void copy(InputStream in, ZipOutputStream out) throws Exception {
	try {
	    in.transferTo(out);
	}
	finally {
	    in.close();
	}
    }
}
