package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the framework's Xml2DoConverter, written for this project from its callers.
 */
public class Xml2DoConverter {

    public static DataObject transform(String path) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static DataObject transform(URL url) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public static DataObject transform(URL url, boolean addUVHRows, Map patternValues) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
