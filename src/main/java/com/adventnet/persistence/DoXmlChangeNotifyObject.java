package com.adventnet.persistence;

/**
 * What a PrePostDOXMLChange listener is told of a DO-XML file: the rows of its existing (old) copy,
 * of its latest copy, and the diff that is about to be applied.
 */
public class DoXmlChangeNotifyObject {

    /**
     * All three start null; a field never set reaches the listener as null.
     */
    private DataObject existingXMLDO = null;

    private DataObject latestXMLDO = null;

    private DataObject xmlDiffDO = null;

    public DataObject getExistingXMLDO() {
	return existingXMLDO;
    }

    public void setExistingXMLDO(DataObject existingXMLDO) {
	this.existingXMLDO = existingXMLDO;
    }

    public DataObject getLatestXMLDO() {
	return latestXMLDO;
    }

    public void setLatestXMLDO(DataObject latestXMLDO) {
	this.latestXMLDO = latestXMLDO;
    }

    /**
     * The diff to be applied; a pre-invocation may replace it.
     */
    public DataObject getXMLDiffDO() {
	return xmlDiffDO;
    }

    /**
     * Replaces the whole diff; the existing and latest copies stay as they were.
     */
    public void setXMLDiffDO(DataObject xmlDiffDO) {
	this.xmlDiffDO = xmlDiffDO;
    }
}
