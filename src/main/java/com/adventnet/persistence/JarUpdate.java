package com.adventnet.persistence;

public class JarUpdate {
    public static void update(String jarFile, String entryName) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
