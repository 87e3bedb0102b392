package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The updator of a dd configuration. For each data-dictionary file added, the dictionary to reach is
 * the file under the product home on install (UpdateOperation 1), and its copy under the backup
 * directory on revert. It is compared with the loaded dictionary of the same name and the changes are
 * applied to the database and its meta data, with the configured listener; a dictionary that is not
 * loaded yet has its tables created. Patch authors may subclass it.
 */
public class DDUpdator {

    private static Logger logger = Logger.getLogger(DDUpdator.class.getName());

    /**
     * Paths relative to the base directory, updated in the order they were added.
     */
    protected List ddURLs = new ArrayList();

    protected PrePostDDChange ddChangeListener = null;

    public void addDDURL(String ddURL) {
	ddURLs.add(ddURL);
    }

    public void setDDChangeListener(PrePostDDChange ddChangeListener) {
	this.ddChangeListener = ddChangeListener;
    }

    public void update() throws Exception {
	String baseDir = System.getProperty("server.dir");
	// UpdateOperation must be set, since equals is called on it; any value other than REVERT reads
	// from the product home.
	if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT))) {
	    baseDir = baseDir + "/" + System.getProperty("backUpDir");
	}
	for(Iterator it = ddURLs.iterator(); it.hasNext();) {
	    String ddFile = (String)it.next();
	    // E.g. server.dir /opt/p, backUpDir Patch/SP1/main and conf/Shop/data-dictionary.xml give
	    // /opt/p/Patch/SP1/main/conf/Shop/data-dictionary.xml.
	    URL ddURL = new File(baseDir + "/" + ddFile).toURL();
	    logger.log(Level.INFO, "Updating the data dictionary :: " + ddURL);
	    DataDictionary newDD = DataModelUpdateUtil.getDataDictionary(ddURL);
	    List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
	    List[] revertChanges = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
	    HashMap tableNameVsModuleName = new HashMap();
	    // Every table of the file gets the one module named by the file's path.
	    for(Iterator tables = newDD.getTableDefinitions().iterator(); tables.hasNext();) {
		tableNameVsModuleName.put(((TableDefinition)tables.next()).getTableName(), UpdateManagerUtil.getModuleName(ddFile));
	    }
	    // False means the dictionary is not loaded yet, so its tables are created from the file.
	    if(DataModelUpdateUtil.generateChangesForDD(newDD, changes, revertChanges)) {
		DataModelUpdateUtil.applyDDChanges(changes, tableNameVsModuleName, ddChangeListener);
	    }
	    else {
		List urls = new ArrayList();
		urls.add(ddURL);
		DataModelUpdateUtil.createTables(urls, tableNameVsModuleName, ddChangeListener);
	    }
	    // Recorded in both branches with this updator as the handler, which getHandlerForDD later
	    // returns.
	    DataModelUpdateUtil.addDDChanges(ddFile, newDD, changes, this);
	}
    }
}
