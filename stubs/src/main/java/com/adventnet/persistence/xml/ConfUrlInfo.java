package com.adventnet.persistence.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the framework's ConfUrlInfo, written for this project from its callers: the module a
 * conf file belongs to, and the form ConfFile.URL keeps a conf file's path in, its path from the product
 * home (System property server.dir) with a leading '/', e.g. "/conf/Persistence/bean.xml". A path
 * outside the product home is kept whole.
 */
public class ConfUrlInfo {

    private String moduleName;

    public ConfUrlInfo(String moduleName, Long moduleId, URL serverDir) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public static String getRelativePath(String path) {
        String p = path.replace('\\', '/');
        String home = System.getProperty("server.dir");
        if (home != null && new File(p).isAbsolute()) {
            p = canonical(p);
            home = canonical(home);
            if (p.startsWith(home + "/")) {
                p = p.substring(home.length());
            }
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath().replace('\\', '/');
        }
        catch (IOException e) {
            return path;
        }
    }
}
