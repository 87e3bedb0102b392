package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Stand-in for the framework's DataAccessPopulationHandler, written for this project from its callers.
 */
public class DataAccessPopulationHandler {

    public static void addConfFileRows(ConfUrlInfo info, DataObject dataObject, Row confFileRow) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
