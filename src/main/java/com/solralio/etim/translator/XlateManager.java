/*
 * Holds two key-translation tables, one for requests and one for responses, which are loaded from
 * and saved to properties files under ./props relative to the working directory. translateRequest
 * and translateResponse walk a DataMap's keys and, for each key listed in the matching table, move
 * its element to the mapped key through migrateElement. load must run before translating, or the
 * tables stay empty and no key is renamed.
 */
package com.solralio.etim.translator;

import com.solralio.etim.shared.DataMap;
import com.solralio.etim.shared.PropertyMap;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages 'in transition' XLate for messages if required.
 *
 */
public final class XlateManager
{

	/**
	 * Slf4j logger
	 */
	private static final Logger log = LoggerFactory.getLogger(XlateManager.class);

	private static final String DEFAULT_REQUEST_PROPS_FILE_NAME = "./props/requestxlate.properties";
	private static final String DEFAULT_RESPONSE_PROPS_FILE_NAME = "./props/responsexlate.properties";

	public final static PropertyMap RequestXLate = new PropertyMap();
	public final static PropertyMap ResponseXLate = new PropertyMap();

	public static void load() throws IOException
	{

		File requestPropsFile = new File(DEFAULT_REQUEST_PROPS_FILE_NAME);
		File responsePropsFile = new File(DEFAULT_RESPONSE_PROPS_FILE_NAME);

		// Missing files are created empty, so the loads that follow find a file and yield empty
		// tables.
		if (!requestPropsFile.exists())
		{
			requestPropsFile.createNewFile();
		}

		if (!responsePropsFile.exists())
		{
			responsePropsFile.createNewFile();
		}

		RequestXLate.load(requestPropsFile);
		ResponseXLate.load(responsePropsFile);
	}

	public static void store() throws IOException
	{
		File requestPropsFile = new File(DEFAULT_REQUEST_PROPS_FILE_NAME);
		File responsePropsFile = new File(DEFAULT_RESPONSE_PROPS_FILE_NAME);

		// Writes both tables back to the same paths that load reads, so changes made to the maps
		// persist across runs.
		RequestXLate.store(requestPropsFile);
		ResponseXLate.store(responsePropsFile);
	}

	public static <T> void translateRequest(DataMap<T> dm)
	{
		for (String key : dm.keySet())
		{
			// Keys absent from the table stay unchanged; for example, with an entry a=b, key a is
			// migrated to b and every other key is left alone.
			if (RequestXLate.containsKey(key))
			{
				String newKey = RequestXLate.getString(key, "");
				log.debug("migrating {} to {}", key, newKey);
				dm.migrateElement(key, newKey);
			}
		}
	}

	public static <T> void translateResponse(DataMap<T> dm)
	{
		for (String key : dm.keySet())
		{
			if (ResponseXLate.containsKey(key))
			{
				String newKey = ResponseXLate.getString(key, "");
				log.debug("migrating {} to {}", key, newKey);
				dm.migrateElement(key, newKey);
			}
		}

	}
}
