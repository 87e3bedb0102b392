package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides a default PreProcessor.
 * 
 */
public class DefaultPreProcessor implements PrePostProcessInterface {

	private static Logger log = Logger.getLogger(DefaultPreProcessor.class.getName());
    String backUpDir = null;

    String errorMessage = "Error ...";
	
    /**
     * Return the Error Message.
     * 
     * @return String
     */
    public String getErrorMsg() {

	return errorMessage;
    }

    /**
     * getFilesToModify
     */
    public Object[] getFilesToModify() {

	return null;
    }

    public int install(Properties properties) {
	
	log.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: install");
	
	//success
	int preProcessStatus = 1;
	
	// initialize UpdateManagerUtil with Install properties
	try {
	    // An init failure returns 5 at once and skips the port check.
	    UpdateManagerUtil.init(properties);
	}
	catch(Exception e) {
	    e.printStackTrace();
	    return 5;
	}

	// check whether the db's port is free or not.
	try {
	    // Any exception from the port check counts as the port being in use. The status becomes 9,
	    // and getErrorMsg returns the replaced message.
	    UpdateManagerUtil.isDBPortFree();
	}
	catch(Exception e) {
	    errorMessage = "DBPort is already in use. Hence free the port.";
	    preProcessStatus = 9;
	}

	log.log(Level.INFO, "Returning From :: DefaultPreProcessor :: install");
	return preProcessStatus;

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
     * Initialize everything for revert operation: Migration Mappings from
     * conf/mappings.xml and MicKey. If initialization is
     * successful then only do revert operations.
     * 
     * @return boolean true if successful else false.
     * @throws Exception
     */
    public boolean initializeForRevert(Properties properties) throws Exception {

	InputStream istream = null;
	boolean isSuccess = false;
	try {

	    // Set before init so that later passes, such as updateDDs in revertForInstallFailure, walk
	    // the configurations in reverse.
	    System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT));

	    UpdateManagerUtil.init(properties);

	    // "." makes backups resolve against the working directory.
	    backUpDir = ".";
	    System.setProperty("backUpDir", backUpDir);

	    // getResourceAsStream returns null when the resource is not on the class path, and that
	    // null is passed on as is.
	    istream = this.getClass().getClassLoader().getResourceAsStream("conf/mappings.xml");

	    UpdateManagerUtil.loadMigrationMappings(istream);

	    UpdateManagerUtil.isDBPortFree();

	    // Only initializeMicKey decides the boolean result. Earlier steps report failure by
	    // throwing. The stream is closed in either case.
	    isSuccess = UpdateManagerUtil.initializeMicKey();
	    log.log(Level.INFO, "initializeMicKey finished");
	}
	finally {

	    try {
		if(istream != null) {
		    istream.close();
		}
	    }
	    catch(Exception ex) {
		ex.printStackTrace();
	    }
	}

	return isSuccess;
    }

    /**
     * This method reverts the meta data and data dictionary changes done by the
     * DefaultPostProcessor.
     * 
     * @param properties
     * @throws Exception
     * @return boolean true if successful else false.
     */
    public boolean revertForInstallFailure(Properties properties) throws Exception {

	// Only meta data and data dictionaries are reverted. The XML configurations from the failed
	// install are not touched here.
	DefaultPostProcessor dpp = new DefaultPostProcessor();
	if(initializeForRevert(properties) == false) {
	    return false;
	}

	dpp.updateMetaDD(UpdateManagerUtil.REVERT);
	dpp.updateDDs();

	return true;
    }

    public int revert(Properties properties) {
	log.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revert");
	
	int preProcessStatus = 1;

	// Acts only when UpdateOperation is still INSTALL, that is, when install() did not reset it.
	// Otherwise it just stops the DB and returns 1.
	boolean revertWhileInstallFailure = false;
	String opType = System.getProperty("UpdateOperation");
	if(opType != null && opType.equals(String.valueOf(UpdateManagerUtil.INSTALL))) {
	    revertWhileInstallFailure = true;
	}
	try {

	    if(revertWhileInstallFailure) {
		if(revertForInstallFailure(properties) == false) {
		    preProcessStatus = 1;
		}
	    }

	}
	catch(Exception e) {
	    e.printStackTrace();
	    preProcessStatus = 5;
	}
	finally {
	    try {
		// The DB is stopped on every path. Errors from stopping it are ignored.
		PersistenceInitializer.stopDB();
	    }
	    catch(Exception e) {
	    }

	}
	log.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revert");
	return preProcessStatus;
    }
}
