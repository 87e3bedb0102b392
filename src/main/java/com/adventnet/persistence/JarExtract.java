package com.adventnet.persistence;

public class JarExtract {
    public static void extract(String destDir, String jarFile, String entryName) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
