package com.adventnet.db.persistence.metadata;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Stand-in for the framework's MetaDataEntityResolver, written for this project from its callers:
 * resolves the data-dictionary DTD named by a DD file to the stand-in's own copy, beside DataDictionary.
 */
public class MetaDataEntityResolver implements EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId != null && systemId.endsWith("data-dictionary.dtd")) {
            InputSource source = new InputSource(DataDictionary.class.getResourceAsStream("conf/data-dictionary.dtd"));
            source.setSystemId(systemId);
            return source;
        }
        return null;
    }
}
