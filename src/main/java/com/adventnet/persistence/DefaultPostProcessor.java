package com.adventnet.persistence;

import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide a Default Post Processor. This will do the following. -
 * <ol>
 * <li>Update the meta data.</li>
 * <li>Update all data dictionaries.</li>
 * <li>Load dynamic value handlers.</li>
 * <li>Update all Persistence Configurations.</li>
 * <li>Update all DataObject XMLs.</li>
 * 
 * </ol>
 * 
 */
public class DefaultPostProcessor implements PrePostProcessInterface{

    private static Logger logger = Logger.getLogger(DefaultPostProcessor.class.getName());

    /**
     * Directory in which the back ups will be stored.
     **/
    public static String backUpDir = null;

    /**
     * Only logs a warning that the DefaultPostProcessor should not be used.
     *@throws Exception
     * @param operation Type of operation like install (1) or revert (2).
     * @return boolean
     */
    public boolean updateMetaDD(int operation) throws Exception {
		// Performs no update and always returns true, so installPatch and revertPatch go on to the
		// next step.
		logger.log(Level.WARNING, "WARNING!!! Should not use the DefaultPostProcessor");
		
		return true;
    }
    

    /**
     * Return the Error Message.
     *
     * @return String
     */
	public String getErrorMsg(){

		return "Error Occured...";
	}

    /**
	 *getFilesToModify
	 */
    public Object[] getFilesToModify() {

		return null;
	}

    /**
     * Condition for backing up. If returns true the files will be backed up.
     *
     * @return boolean
     */
	public boolean isFilesToBeBackedUp() {

		return true;
	}

    /**
     * Update all data dictionary xmls. If UpdateOperation is INSTALL the ddtd's
     * are updated in positive order(0-n). If UpdateOperation is REVERT the
     * ddtd's are updated in reverse order( n-0).
     * 
     * @throws Exception
     */
    public void updateDDs() throws Exception {

	// Install walks the configurations first to last; any other UpdateOperation value walks them
	// last to first, so a revert undoes them in the opposite order. The UpdateOperation system
	// property must be set, or the comparison below throws a NullPointerException.
	List confNames = UpdateManagerUtil.getConfigurationNames();

	// UpdateOperation "1" is install
	if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))) {
	    for(Iterator it = confNames.iterator(); it.hasNext();) {
		String confName = (String)it.next();
		String confType = UpdateManagerUtil.getConfigurationType(confName);

		// Only "dd" configurations are handled here, and the cast below expects the updator
		// registered for them to be a DDUpdator.
		if(confType.equals("dd")) {

		    DDUpdator ddUpdator = (DDUpdator)UpdateManagerUtil.getUpdator(confName);
		    ddUpdator.update();
		}
	    }

	}
	else {
	    // listIterator(size) starts past the last element, so previous() yields n-1 down to 0. An
	    // empty list runs no iterations.
	    for(ListIterator it = confNames.listIterator(confNames.size()); it.hasPrevious();) {
		String confName = (String)it.previous();
		String confType = UpdateManagerUtil.getConfigurationType(confName);

		if(confType.equals("dd")) {
		    DDUpdator ddUpdator = (DDUpdator)UpdateManagerUtil.getUpdator(confName);
		    ddUpdator.update();
		}
	    }
	}

    }

    /**
     * Loads all Dynamic ValueHandlers.
     *
     * @throws Exception
     */
    public void loadDynamicValueHandlers() throws Exception {

	UpdateManagerUtil.loadAllDVH();

    }

    /**
     * Update all persistence configuration files, using the backUp Directory
     * provided via System Property "backUpDir".
     * <BR></BR>
     * The pers-xml will be updated using the api provided by the XmlUpdator class.
     * @throws Exception
     */
    public void updatePersonalityConfigurations() throws Exception {

	// Install applies each "pers-xml" configuration and its files in list order. Revert walks both
	// the configurations and each file list in reverse.
	if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL)) ) {

	    List confNames = UpdateManagerUtil.getConfigurationNames();
	    for(Iterator it = confNames.iterator(); it.hasNext();) {
		String confName = (String)it.next();
		String confType = UpdateManagerUtil.getConfigurationType(confName);
		if(confType.equals("pers-xml")) {
		    XmlUpdator xmlUpdator = (XmlUpdator)UpdateManagerUtil.getUpdator(confName);
		    PrePostDOXMLChange listener = UpdateManagerUtil.getDOXMLChangeListener(confName);
		    List list_of_files = UpdateManagerUtil.getConfigurationList(confName);
		    for(Iterator iterator = list_of_files.iterator(); iterator.hasNext();) {
			String fileToBeUpdated = (String)iterator.next();

			// A false result aborts the whole pass with a RuntimeException. Files already
			// processed in this pass are not undone here.
			if(xmlUpdator.updateChanges(fileToBeUpdated, backUpDir, listener, null)==false) {
			    throw new RuntimeException("Exception occured while updateChanges for the xml :: " + fileToBeUpdated);
			}
		    }
		}
	    }

	}
	else {
	    List confNames = UpdateManagerUtil.getConfigurationNames();
	    for(ListIterator it = confNames.listIterator(confNames.size()); it.hasPrevious();) {
		String confName = (String)it.previous();
		String confType = UpdateManagerUtil.getConfigurationType(confName);
		if(confType.equals("pers-xml")) {
		    XmlUpdator xmlUpdator = (XmlUpdator)UpdateManagerUtil.getUpdator(confName);
		    PrePostDOXMLChange listener = UpdateManagerUtil.getDOXMLChangeListener(confName);
		    List list_of_files = UpdateManagerUtil.getConfigurationList(confName);
		    for(ListIterator iterator = list_of_files.listIterator(list_of_files.size()); iterator.hasPrevious();) {
			String fileToBeUpdated = (String)iterator.previous();

			// Revert reads from the same backUpDir that install used, so the static field must be
			// set first; install() and revert() set it from the backUpDir system property.
			if(xmlUpdator.revertChanges(fileToBeUpdated, backUpDir, listener, null)==false) {
			    throw new RuntimeException("Exception occured while revertChanges for the xml :: " + fileToBeUpdated);
			}

		    }
		}
	    }

	}
    }

    /**
     * Does Nothing.
     * @throws Exception
     */
    public void updateConfFiles() throws Exception {

    }

    /**
     * Does Nothing.
     * @throws Exception
     */
    public void updatePropertyFiles() throws Exception {

    }

    /**
     * Update all DoXML files, using the backUpDir provided in the System Property "backUpDir".
     *<br></br>
     * If a Configuration Populator is configured for a file, an instance of it is
     * passed to the XmlUpdator during Update/Revert.
     * @throws Exception
     */
    public void updateDOXmls() throws Exception {

	// Same ordering as updatePersonalityConfigurations, plus an optional ConfigurationPopulator
	// for each file.
	if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))) {
	    List confNames = UpdateManagerUtil.getConfigurationNames();
	    for(Iterator it = confNames.iterator(); it.hasNext();) {
		String confName = (String)it.next();
		String confType = UpdateManagerUtil.getConfigurationType(confName);
		if(confType.equals("do-xml")) {
		    XmlUpdator xmlUpdator = (XmlUpdator)UpdateManagerUtil.getUpdator(confName);
		    PrePostDOXMLChange listener = UpdateManagerUtil.getDOXMLChangeListener(confName);
		    List list_of_files = UpdateManagerUtil.getConfigurationList(confName);
		    for(Iterator iterator = list_of_files.iterator(); iterator.hasNext();) {
			String fileToBeUpdated = (String)iterator.next();
			// A null class name means no populator. Otherwise a new instance is created for each
			// file through the context class loader, so the class needs an accessible no-arg
			// constructor.
			String populatorClass = UpdateManagerUtil.getPopulator(fileToBeUpdated);
			ConfigurationPopulator populator = null;
			if(populatorClass!=null){
			    populator = (ConfigurationPopulator)(Thread.currentThread().getContextClassLoader().loadClass(populatorClass).newInstance());
			}
			if(xmlUpdator.updateChanges(fileToBeUpdated, backUpDir, listener, populator)==false) {
			    throw new RuntimeException("Exception occured while updateChanges for the xml :: " + fileToBeUpdated);
			}
		    }
		}
	    }
	}
	else {
	    List confNames = UpdateManagerUtil.getConfigurationNames();
	    for(ListIterator it = confNames.listIterator(confNames.size()); it.hasPrevious();) {
		String confName = (String)it.previous();
		String confType = UpdateManagerUtil.getConfigurationType(confName);
		if(confType.equals("do-xml")) {
		    XmlUpdator xmlUpdator = (XmlUpdator)UpdateManagerUtil.getUpdator(confName);
		    PrePostDOXMLChange listener = UpdateManagerUtil.getDOXMLChangeListener(confName);
		    List list_of_files = UpdateManagerUtil.getConfigurationList(confName);
		    for(ListIterator iterator = list_of_files.listIterator(list_of_files.size()); iterator.hasPrevious();) {
			String fileToBeUpdated = (String)iterator.previous();
			String populatorClass = UpdateManagerUtil.getPopulator(fileToBeUpdated);
			ConfigurationPopulator populator = null;
			if(populatorClass!=null){
			    populator = (ConfigurationPopulator)(Thread.currentThread().getContextClassLoader().loadClass(populatorClass).newInstance());
			}
			if(xmlUpdator.revertChanges(fileToBeUpdated, backUpDir, listener, populator)==false) {
			    throw new RuntimeException("Exception occured while revertChanges for the xml :: " + fileToBeUpdated);
			}

		    }
		}
	    }

	}
    }

    /**
     * Does Nothing
     * @throws Exception
     */
    public void updateNonDOXmls() throws Exception {
    }


    /**
     * Install the Patch. The DB is stopped afterwards.
     *
     * @param properties
     * @return int integer which specifies the result
     */
    public int install(Properties properties) {

		// -1 means undecided. Any other value after initialization is returned at once: 1 when
		// initialization reports false, 9 when it throws.
		int result = -1; 
		
		boolean initSuccess = false;
		try{
		    initSuccess = UpdateManagerUtil.initializeForInstall(properties);
		    if(!initSuccess) {
			result = 1;
		    }
		}
		catch(Exception e) {
		    result = 9;
		}

		//if there is an error while initializing
		if(result != -1) {
		    return result;
		}
		// Stored in the static field that the XML passes hand to XmlUpdator.
		backUpDir = System.getProperty("backUpDir");

		try {
		    installPatch(properties);
			result = 1;
		}
		catch(Exception e) {
		    e.printStackTrace();
		    result = 9;
		}
		finally {
		    try {
			// The DB is stopped whether installPatch succeeded or threw. A failure to stop is only
			// printed and does not change the result.
			PersistenceInitializer.stopDB();
		    }
		    catch(Exception e) {
			System.out.println("Error occured While StopDB :: ");
			e.printStackTrace();
		    }
		}

		// UpdateOperation is reset only on success. While it still equals INSTALL, both revert
		// methods treat the run as a failed install.
		if(result == 1) {
			// reset UpdateOperation after a successful install
			System.setProperty("UpdateOperation", String.valueOf(0));
		}
		return result;
    }

    /**
     * Revert the Patch. The DB is stopped afterwards.
     *
     * @param properties
     * @return int integer which specifies the result
     */
    public int revert(Properties properties) {
    	
	// UpdateOperation still equal to INSTALL means install() did not succeed. In that case this
	// returns 1 without doing anything, and DefaultPreProcessor.revert does the partial revert.
	boolean revertWhileInstallFailure = false;
	String opType = System.getProperty("UpdateOperation");
	if(opType != null && opType.equals(String.valueOf(UpdateManagerUtil.INSTALL))) {
	    revertWhileInstallFailure = true;
	}
	if(revertWhileInstallFailure) {
	    return 1;// simply return
	}
	
	// Initialization results: 1 when initializeForRevert reports false, 5 when it throws.
	int result = -1;
	
	boolean initSuccess = false;
	try{
	    initSuccess = UpdateManagerUtil.initializeForRevert(properties);
	    if(!initSuccess) {
		result = 1;
	    }
	}
	catch(Exception e) {
	    e.printStackTrace();
	    logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
	    result = 5;
	}

	//if there is an error while initializing
	if(result != -1) {
	    return result;
	}
		
	backUpDir = System.getProperty("backUpDir");

	try {
	    //revert patch
	    revertPatch(properties);
	    result = 1;
	}
	catch(Exception e) {
	    e.printStackTrace();
	    logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
	    // Returning from the catch still runs the finally block, so the DB is stopped on this path
	    // too.
	    return 5;
	}
	finally {
	    try {
		PersistenceInitializer.stopDB();
	    }
	    catch(Exception e) {
		System.out.println("Error occured While StopDB :: ");
		e.printStackTrace();
	    }
	}

	return result;

    }

    /**
     * Install the Patch.
     *
     * @param properties
     */
    public void installPatch(Properties properties) throws Exception{
		// Order: meta data, then data dictionaries, then value handlers, then the XML passes.
		logger.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch");
	
		// updating meta data
		updateMetaDD(UpdateManagerUtil.INSTALL);
		logger.log(Level.INFO, "updateMetaDD finished");
	
		// updating data dictionary
		updateDDs();
		logger.log(Level.INFO, "updateDDs finished");
	
		// for Adding the DVH 
		loadDynamicValueHandlers();
		logger.log(Level.INFO, "loadDynamicValueHandlers finished");
		try{
		    // Only the personality and DoXML passes share this transaction and commit or roll back
		    // together. The meta data and data dictionary steps above are outside it.
		    DataAccess.getTransactionManager().begin();
		    updatePersonalityConfigurations();
		    logger.log(Level.INFO, "updatePersonalityConfigurations finished");
		    updateDOXmls();
		    logger.log(Level.INFO, "updateDOXmls finished");
		    DataAccess.getTransactionManager().commit();
		}
		catch(Exception e) {
		    e.printStackTrace();
		    DataAccess.getTransactionManager().rollback();
		    throw e;
		}
		logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
    }

    /**
     * Revert the Patch.
     *
     * @param properties
     */
    public void revertPatch(Properties properties) throws Exception{
	
	// Reverse of installPatch: DoXML data is reverted before the data dictionaries, and the
	// personality configurations last, each XML pass in its own transaction.
	logger.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");

	// updating meta data
	updateMetaDD(UpdateManagerUtil.REVERT);
	logger.log(Level.INFO, "updateMetaDD finished");

	// for Adding the DVH 
	loadDynamicValueHandlers();
	logger.log(Level.INFO, "loadDynamicValueHandlers finished");
	try{
	    DataAccess.getTransactionManager().begin();
	    updateDOXmls();
	    logger.log(Level.INFO, "updateDOXmls finished");
	    DataAccess.getTransactionManager().commit();
	}
	catch(Exception e) {
	    DataAccess.getTransactionManager().rollback();
	    logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
	    throw e;
	}

	// updating data dictionary
	updateDDs();
	logger.log(Level.INFO, "updateDDs finished");

	// A failure here rolls back only this transaction. The DoXML revert is already committed and
	// the data dictionaries are already reverted.
	try{
	    DataAccess.getTransactionManager().begin();
	    updatePersonalityConfigurations();
	    logger.log(Level.INFO, "updatePersonalityConfigurations finished");
	    DataAccess.getTransactionManager().commit();
	}
	catch(Exception e) {
	    DataAccess.getTransactionManager().rollback();
	    logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting personality changes.");
	    throw e;
	}
	logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");

    }

}
