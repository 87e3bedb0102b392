package com.adventnet.persistence;

/**
 * The listener of a do-xml or pers-xml configuration that names none: every file is updated as its
 * diff says, nothing is done after.
 */
public class DefaultDOXMLChangeListener implements PrePostDOXMLChange {

    /**
     * True applies the notify object's diff unchanged, for every file.
     */
    public boolean preInvoke(String xmlFile, DoXmlChangeNotifyObject notifyObject) {
	return true;
    }

    public void postInvoke(String xmlFile, DataObject committedDO) {
    }
}
