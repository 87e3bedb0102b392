package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the framework's Do2XmlConverter, written for this project from its callers.
 */
public class Do2XmlConverter {

    public static void transform(DataObject dataObject, String path, boolean oneRowPerLine) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
