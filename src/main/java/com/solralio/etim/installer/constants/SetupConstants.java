package com.solralio.etim.installer.constants;

import com.solralio.etim.shared.ETIMConstants;

import java.io.File;

/**
 * The constants of the eTIM Setup: the installation types, the target operating
 * systems, the default folders and the settings files that an upgrade carries over.
 */
public final class SetupConstants
{
	public enum InstallType
	{
		NEW_INSTALLATION, UPGRADE_INSTALLATION
	}

	public enum OSType
	{
		MICROSOFT_WINDOWS, LINUX_INSTALLATION, ISERIES400_INSTALLATION, OTHER_INSTALLATION
	}

	public static final String NEW_LINE = System.getProperty("line.separator");

	/** The name of the installation folder */
	public static final String DEF_INSTALL_DIR_NAME = "etim";

	/** The default installation folder on Linux */
	public static final String DEF_LINUX_INSTALL_DIR_NAME = "/opt/" + DEF_INSTALL_DIR_NAME;

	public static final String DIR_PROPS_PATH = ETIMConstants.PROPS_DIR_NAME;

	public static final String DIR_ARCHIVE_CONFIG_PROPS_PATH = ETIMConstants.ARCHIVE_DIR_NAME + File.separator
			+ ETIMConstants.CONFIG_PROPS_DIR_NAME;

	public static final String ETIM_PROPS_FILE_PATH = DIR_PROPS_PATH + File.separator
			+ ETIMConstants.ETIM_PROPS_FILE_NAME;

	public static final String PAYMENTPROCESSOR_PROPS_FILE_PATH = DIR_PROPS_PATH + File.separator
			+ ETIMConstants.PAYMENT_PROCESSOR_PROPS_FILE_NAME;

	/** The OS/400 Java versions offered, and the suffix of each one's /qibm/proddata/java400/jdk folder */
	public static final String[] ISERIES_JAVA_VERSIONS = { "1.4", "1.5", "1.6" };

	public static final String[] ISERIES_JAVA_VERSION_SUFFIX = { "14", "15", "6" };

	private SetupConstants()
	{
		// Prevent instantiation
	}
}
