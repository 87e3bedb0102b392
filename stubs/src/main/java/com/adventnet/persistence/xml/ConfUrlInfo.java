package com.adventnet.persistence.xml;

import java.net.URL;

/**
 * Stand-in for the framework's ConfUrlInfo, written for this project from its callers.
 */
public class ConfUrlInfo {

    public ConfUrlInfo(String moduleName, Long moduleId, URL serverDir) { throw new UnsupportedOperationException("not yet"); }

    public static String getRelativePath(String path) { throw new UnsupportedOperationException("not yet"); }
}
