package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;

import java.net.URL;

/**
 * Stand-in for the framework's PersistenceUtil, written for this project from its callers: the DD of a
 * file, neither loaded nor created.
 */
public class PersistenceUtil {

    public static DataDictionary getDataDictionary(URL url) throws Exception {
        return DataDictionaryParser.parse(url);
    }
}
