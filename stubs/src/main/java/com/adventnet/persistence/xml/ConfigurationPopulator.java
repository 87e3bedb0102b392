package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the framework's ConfigurationPopulator, written for this project from its callers:
 * receives the rows of an added DO-XML file in place of DataAccess.add.
 */
public interface ConfigurationPopulator {

    void populate(DataObject dataObject) throws Exception;
}
