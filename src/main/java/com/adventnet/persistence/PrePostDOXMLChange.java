package com.adventnet.persistence;

/**
 * Listener called before and after the rows of a DO-XML file are changed. A pre-invocation that
 * returns false leaves the file out; it may replace the diff in the notify object.
 */
public interface PrePostDOXMLChange {

    /**
     * False leaves the file's rows unchanged; otherwise the notify object's diff is applied.
     */
    public boolean preInvoke(String xmlFile, DoXmlChangeNotifyObject notifyObject) throws Exception;

    public void postInvoke(String xmlFile, DataObject committedDO) throws Exception;
}
