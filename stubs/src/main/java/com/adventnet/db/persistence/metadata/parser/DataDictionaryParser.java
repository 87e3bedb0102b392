package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.DataDictionary;

import org.w3c.dom.Document;

/**
 * Stand-in for the framework's DataDictionaryParser, written for this project from its callers.
 */
public class DataDictionaryParser {

    public DataDictionaryParser(Document document, String url) { throw new UnsupportedOperationException("not yet"); }

    public void parseDocument() throws Exception { throw new UnsupportedOperationException("not yet"); }

    public void parseDocument(DataDictionary dd) throws Exception { throw new UnsupportedOperationException("not yet"); }

    public DataDictionary getDataDictionary() { throw new UnsupportedOperationException("not yet"); }
}
