/*
 * Mirrors StartDBPreProcessor with the steps swapped. install calls initializeMicKey(false), sets
 * StartDBServer to true and calls stopDB. revert calls init and initializeMicKey(), then sets
 * StartDBServer to false. Each method stores its message in error first, so getErrorMsg matches
 * the last call.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

public class StopDBPostProcessor implements PrePostProcessInterface {

	String error;

	@Override
	public int install(Properties buildEntry) {
		error = "Error occured while stoping the DB";
		int returnVal = 1;
		try {
			System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.INSTALL));

			UpdateManagerUtil.initializeMicKey(false);
			System.setProperty("StartDBServer","true");
			UpdateManagerUtil.stopDB();
		} catch (Exception e) {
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
		int returnVal = 1;
		error = "Error occured while starting the DB";
		try {
			System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT));

			UpdateManagerUtil.init(buildEntry);
			UpdateManagerUtil.initializeMicKey();
			System.setProperty("StartDBServer","false");
		} catch (Exception e) {
			// revert returns 9 on failure, where install returns 5.
			returnVal = 9;
		}

		return returnVal;
	}

}
