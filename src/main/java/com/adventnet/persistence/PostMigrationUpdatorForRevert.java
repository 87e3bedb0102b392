/*
 * Reverts a patch by checking the patch's backup copy of AdvPersistence.jar for the
 * data-dictionary entry and, when it is there, passing that entry to JarExtract and JarUpdate with
 * the server's own jar. revert builds the backup directory path and publishes it and the operation
 * type as system properties before doing the jar work. The other interface methods return fixed
 * values.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.Properties;
import java.util.jar.JarFile;

public class PostMigrationUpdatorForRevert implements PrePostProcessInterface
{
    /**
     * Set by revert, and then holds the last backup path it built.
     */
    String backUpDir=null;
    
    @Override
    public int revert(Properties buildEntry)
    {
    	try
    	{
	    	// This is set before init, so the operation type is already a system property while
	    	// UpdateManagerUtil initializes.
	    	System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT));
    	
	    	UpdateManagerUtil.init(buildEntry);
	    	// For patchversion P and context C this gives the relative path Patch/P/C.
	    	backUpDir="Patch/"+buildEntry.getProperty("patchversion")+"/"+buildEntry.getProperty("context");
	      	System.setProperty("backUpDir",backUpDir);
	      	
	    	File f=new File(backUpDir+"/lib/AdvPersistence.jar");
    		// If there is no backup jar, or the jar has no data-dictionary entry, nothing is
    		// changed and 1 is still returned.
    		if(f.exists())
      		{	
	    		JarFile jar = new JarFile(backUpDir+"/lib/AdvPersistence.jar");
	    		boolean hasDD = jar.getJarEntry("com/adventnet/db/persistence/metadata/conf/data-dictionary.xml")!= null;
	    		// The jar is closed before JarExtract and JarUpdate work on the same file.
	    		jar.close();
	    		if(hasDD)
	   		    {
	    		  JarExtract.extract(System.getProperty("server.dir")+"/" ,backUpDir+"/lib/AdvPersistence.jar","com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
	     		  JarUpdate.update(System.getProperty("server.dir")+"/lib/AdvPersistence.jar", "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
	     		}
      		}
      		return 1;
    	}
    	catch(Exception e)
    	{
    		// Any exception, from init or from the jar handling, ends here, and the method then
    		// returns 5.
    		e.printStackTrace();
    	}
      return 5;	
    }

    @Override
    public int install(Properties properties)
    {
        return 1;
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return true;
    }

    @Override
    public String getErrorMsg()
    {
        return "Error Occured ...";
    }

    @Override
    public Object[] getFilesToModify()
    {
        return null;
    }
}
