package com.solralio.etim.server.gui;

import com.solralio.commons.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class provides the classpath and the command used to launch
 * the ETIM Server.
 * 
 */
public class LaunchData {

	/** Instance of Logger. */
	private static Logger LOGGER = LoggerFactory.getLogger(LaunchData.class);

	/**
	 * This method reads the file that contains the list of classpaths for the
	 * application.
	 * 
	 * @param path
	 *            The location of the classpath file.
	 * @param strFileName
	 *            The name of the classpath file.
	 * 
	 * @return The list of classpaths to be loaded by the application.
	 * @throws LaunchDataException
	 *             Exception that is thrown in case of errors.
	 */
	private static String getClassPaths(final String path,
			final String strFileName) throws LaunchDataException {

		String strClasspaths = "";
		final String strClasspath_Path = path + File.separator;

		final File classFilePath = new File(strClasspath_Path, strFileName);

		// A missing path and a path that is not a regular file both end in a logged
		// LaunchDataException.
		if (!classFilePath.exists()) {

			final String strMessage = "The File " + strFileName
					+ " not found";
			LOGGER.error(strMessage);
			throw new LaunchDataException(strMessage);
		}

		if (!classFilePath.isFile()) {

			final String strMessage = "The File " + strFileName
					+ " is not a valid file";
			LOGGER.error(strMessage);
			throw new LaunchDataException(strMessage);
		}

		strClasspaths = readFile(classFilePath);

		// Added to avoid ends with ;
		if (strClasspaths.endsWith(File.pathSeparator)) {
			// readFile puts a separator after every line; only the last one is cut here, and
			// File.pathSeparator is one character.
			strClasspaths = strClasspaths.substring(0,
					(strClasspaths.length() - 1));
		}

		return strClasspaths;
	}

	/**
	 * @return The ETIM location.
	 */
	public static String getETIM() {
		return ServerMonitorConstants.ETIM;
	}

	/**
	 * @return The complete classpath to be loaded by the ETIM Server.
	 * @throws LaunchDataException
	 *             Exception that is thrown in case of errors.
	 */
	public static String getETIMClasspath() throws LaunchDataException {

		// The classpath file is read from the ETIM directory.
		return getClassPaths(ServerMonitorConstants.ETIM, ServerMonitorConstants.ETIMCLASSPATHFILENAME);
	}

	/**
	 * @return The ETIM Server command.
	 */
	public static String getETIMServerCommand(final String strClasspath) {

		// Built as one space-separated string, e.g. JAVAEXE + " -classpath a.jar:b.jar
		// com.solralio.etim.main.ETIMLauncher".
		final StringBuilder strServerCommand = new StringBuilder();

		strServerCommand.append(ServerMonitorConstants.JAVAEXE);
		strServerCommand.append(" ");
		strServerCommand.append("-classpath");
		strServerCommand.append(" ");
		strServerCommand.append(strClasspath);
		strServerCommand.append(" ");
		strServerCommand.append("com.solralio.etim.main.ETIMLauncher");
		return strServerCommand.toString();
	}

	/**
	 * This method reads the contents of the file.
	 * 
	 * @param file
	 *            File to be read.
	 * 
	 * @return File contents.
	 * @throws LaunchDataException
	 *             Exception that is thrown in case of errors.
	 */
	private static String readFile(final File file) throws LaunchDataException {

		BufferedReader br = null;
		final StringBuilder strClasspaths = new StringBuilder();

		try {

			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));

			// Starts as "" so the loop appends before reading; lines a.jar and b.jar on a ':'
			// platform give ":a.jar:b.jar:".
			String strLine = "";

			while (null != strLine) {

				strClasspaths.append(strLine);
				strClasspaths.append(File.pathSeparator);
				strLine = br.readLine();
			}

		} catch (FileNotFoundException e) {

			// Caught before IOException because FileNotFoundException is a subclass of it.
			final StringBuilder strMessage = new StringBuilder();
			strMessage.append("The file: ");
			strMessage.append(IOUtils.getCanonicalPath(file));
			strMessage.append(" cannot be found.").append("\n\n");
			strMessage.append(e.getMessage());
			LOGGER.error(strMessage.toString(), e);
			throw new LaunchDataException(strMessage.toString());

		} catch (IOException e) {

			final StringBuilder strMessage = new StringBuilder();
			strMessage.append("Error reading the file: ");
			strMessage.append(IOUtils.getCanonicalPath(file));
			strMessage.append("\n\n");
			strMessage.append(e.getMessage());
			LOGGER.error(strMessage.toString(), e);
			throw new LaunchDataException(strMessage.toString());
		} finally {

			// A failure to close is only logged, so it neither replaces the result nor hides an
			// exception already thrown.
			try {

				if (null != br) {

					br.close();
				}
			} catch (IOException e) {

				LOGGER.error(e.getMessage(), e);
			}
		}

		return strClasspaths.toString();
	}

}
