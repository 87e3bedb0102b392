package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

/**
 * class which restores the original data-dictionary.xml in AdvPersistence.jar
 * from the patch back up directory during revert.
 */
public class DefaultPostProcessorForRevert implements PrePostProcessInterface{


    /**
     * Return the Error Message.
     *
     * @return String
     */
	public String getErrorMsg(){

		return "Error Occured ...";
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
     * Install the Patch.
     *
     * @param properties
     * @return int  which specifies the result
     */
    public int install(Properties properties) {
	
	//do nothing
	return 1;
    }

    /**
     * Revert the Patch.
     *
     * @param properties
     * @return int integer which specifies the result
     */
    public int revert(Properties properties) {
	
	// Returns 1 on success and 5 on any exception. UpdateOperation is set to REVERT before init.
	try{		
	    //initialize UpdateManagerUtil and set UpdateOperation to REVERT (2)
	    System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT) );
	    
	    UpdateManagerUtil.init(properties);
	    
	    // The path is relative to the working directory. For example, patchversion "2" and context
	    // "base" give "Patch/2/base". A missing property becomes the text "null" in the path.
	    String backUpDir = "Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context");
	    System.setProperty("backUpDir",backUpDir);
	    System.out.println(backUpDir + "/lib/AdvPersistence.jar");
	    // The data dictionary is restored only when the backed-up jar contains it. Otherwise
	    // nothing changes and 1 is still returned.
	    boolean adventpersistencejarexists = UpdateManagerUtil.isExistsInJar(backUpDir+"/lib/AdvPersistence.jar","com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
	    if(adventpersistencejarexists){
			// The entry is first extracted from the backup jar under server.dir, then
			// JarUpdate.update is run on the server's own AdvPersistence.jar for the same entry.
			JarExtract.extract(System.getProperty("server.dir")+"/", backUpDir+"/lib/AdvPersistence.jar", "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
		    JarUpdate.update(System.getProperty("server.dir")+"/lib/AdvPersistence.jar", "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
	    }
	    
	    return 1;
	}
	catch(Exception e) {
	    e.printStackTrace();
	    return 5;
	}
    }
}
