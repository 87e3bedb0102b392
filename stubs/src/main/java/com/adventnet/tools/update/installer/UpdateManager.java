package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

/**
 * Stand-in for the patch installer's UpdateManager, written for this project from its callers.
 * The installed patches are the folders under Patch/ of the product home, in install order
 * (oldest first by modification time, ties by name). The main is the host's start of a processor:
 * <pre>UpdateManager install|revert &lt;processor class&gt; [key=value ...]</pre>
 * run with the product home as working directory; it prints "return code: N" (and "error: ..."
 * when N is not 1) to the standard output as it was before the processor took it over.
 */
public class UpdateManager {

    public static String[] getAllServicePackVersions(String serverDir) {
	File[] dirs = new File(serverDir, "Patch").listFiles(File::isDirectory);
	if(dirs == null) {
	    return null;
	}
	Arrays.sort(dirs, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
	String[] versions = new String[dirs.length];
	for(int i = 0; i < dirs.length; i++) {
	    versions[i] = dirs[i].getName();
	}
	return versions;
    }

    public static void main(String[] args) throws Exception {
	if(args.length < 2 || !(args[0].equals("install") || args[0].equals("revert"))) {
	    System.err.println("usage: UpdateManager install|revert <processor class> [key=value ...]");
	    System.exit(2);
	}
	PrintStream out = System.out;
	Properties properties = new Properties();
	for(int i = 2; i < args.length; i++) {
	    int eq = args[i].indexOf('=');
	    if(eq < 0) {
		throw new IllegalArgumentException("not key=value: " + args[i]);
	    }
	    properties.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
	}
	PrePostProcessInterface processor = (PrePostProcessInterface)Thread.currentThread()
		.getContextClassLoader().loadClass(args[1]).getDeclaredConstructor().newInstance();
	int returnCode;
	if(args[0].equals("revert")) {
	    if(properties.getProperty("patchversion") != null) {
		com.adventnet.tools.update.UpdateManagerUtil.getTheListToUninstall().add(properties.getProperty("patchversion"));
	    }
	    returnCode = processor.revert(properties);
	}
	else {
	    returnCode = processor.install(properties);
	}
	out.println("return code: " + returnCode);
	if(returnCode != 1) {
	    out.println("error: " + processor.getErrorMsg());
	}
	out.flush();
	System.exit(0);
    }
}
