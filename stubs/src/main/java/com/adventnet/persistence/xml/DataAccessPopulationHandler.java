package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Stand-in for the framework's DataAccessPopulationHandler, written for this project from its callers:
 * a ConfFile row whose URL is relative to its module's folder (as in conf-files.xml) gets the full form
 * "/conf/&lt;module&gt;/&lt;url&gt;" and a FILEID still to be generated, and is added to the DataObject
 * (the caller then runs DataAccess.add).
 */
public class DataAccessPopulationHandler {

    public static void addConfFileRows(ConfUrlInfo info, DataObject dataObject, Row confFileRow) throws Exception {
        String url = String.valueOf(confFileRow.get("URL")).replace('\\', '/');
        if (!url.startsWith("/conf/")) {
            url = "/conf/" + info.getModuleName() + "/" + (url.startsWith("/") ? url.substring(1) : url);
        }
        confFileRow.set("URL", url);
        if (confFileRow.get("FILEID") == null) {
            confFileRow.set("FILEID", Xml2DoConverter.newHolder("ConfFile", "FILEID"));
        }
        dataObject.addRow(confFileRow);
    }
}
