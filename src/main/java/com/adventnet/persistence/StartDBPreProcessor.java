/*
 * Prepares for an install in three steps: it initializes UpdateManagerUtil, requires the DB port
 * to be free, then calls initializeMicKey and sets StartDBServer to false. revert sets
 * StartDBServer to true and calls stopDB. Each method first stores its own message in error, so
 * getErrorMsg reports on whichever method ran last.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

public class StartDBPreProcessor implements PrePostProcessInterface {

	String error;

	@Override
	public int install(Properties buildEntry) {
		int returnVal = 1;
		error = "Error occured while starting the DB";
		try {

			UpdateManagerUtil.init(buildEntry);
		} catch (Exception e) {
			e.printStackTrace();
			return 5;
		}
		// Any exception from the port check replaces the message and returns 5, before the
		// operation property is set.
		try {
			UpdateManagerUtil.isDBPortFree();
		} catch (Exception e) {
			error="DBPort is already in use. Hence free the port.";
			return 5;
		}

		try {
			System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.INSTALL));

			UpdateManagerUtil.initializeMicKey();
			System.setProperty("StartDBServer","false");
		} catch (Exception e) {
			System.out.println("Error Occured::");
			e.printStackTrace();
			returnVal = 5;
		}

		return returnVal;

	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return error;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	public int revert(Properties buildEntry) {
		error = "Error occured while stoping the DB";
		int returnVal = 1;
		try {
			// Unlike install, revert does not call init first.
			System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT));

			UpdateManagerUtil.initializeMicKey(false);
			System.setProperty("StartDBServer","true");
			UpdateManagerUtil.stopDB();
		} catch (Exception e) {
			returnVal = 5;
		}

		return returnVal;
	}

}
