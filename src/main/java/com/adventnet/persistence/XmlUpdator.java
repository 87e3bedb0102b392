/*
 * Contract for applying and reverting an XML file's changes under an install directory, given a
 * pre/post change object and a ConfigurationPopulator. Each method returns a boolean.
 */
package com.adventnet.persistence;

import com.adventnet.persistence.xml.ConfigurationPopulator;

public interface XmlUpdator {
    public boolean updateChanges(String installDirPath, String xmlName, PrePostDOXMLChange prePostDOXMLChange, ConfigurationPopulator cp) throws Exception;

    public boolean revertChanges(String installDirPath, String xmlName, PrePostDOXMLChange prePostDOXMLChange, ConfigurationPopulator cp) throws Exception;

}
