package com.adventnet.db.persistence.metadata;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for the framework's MetaDataErrorHandler, written for this project from its callers:
 * a DD file that breaks the DTD is refused with the parser's error.
 */
public class MetaDataErrorHandler implements ErrorHandler {

    public void warning(SAXParseException e) {
    }

    public void error(SAXParseException e) throws SAXException {
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        throw e;
    }
}
