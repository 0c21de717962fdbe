package com.solralio.etim.server.gui;

import com.solralio.commons.IOUtils;

import java.io.File;

public final class ServerMonitorConstants {
	
	private ServerMonitorConstants() {
		// this is not a class you need to instantiate! 
		// it only holds constants for locating the eTIM and Java installations
	}

	/**
	 * Both values are read once, at class initialisation. The eTIM directory falls back to the
	 * canonical current directory.
	 */
	public final static String ETIM = System.getProperty("user.dir",IOUtils.getCanonicalPath("."));
	/**
	 * If java.home is unset, the executable path becomes just the separator, "bin" and "java".
	 */
	public final static String JAVAHOME = System.getProperty("java.home", "");
	public final static String JAVAEXE = JAVAHOME+File.separator+"bin"+File.separator+"java";
	public final static String ETIMCLASSPATHFILENAME = "classpaths_etim";

}
