/*
 * Keeps receipt settings as a single shared map of string properties and links them to receipt
 * template definitions. load reads a properties file into the map. It then reads the template
 * definitions from a directory, and each template whose name matches the stored TEMPLATE_NAME gets
 * its user-configurable elements filled from the map. store writes the selected template's element
 * values, its name and its path back to a properties file. The selected template is set only
 * through setReceiptTemplate, and store fails until it has been set.
 */
package com.solralio.etim.receipt;

import com.solralio.commons.IOUtils;
import com.solralio.etim.shared.DataMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptSettings extends DataMap<String>
{
	private static final Logger log = LoggerFactory.getLogger(ReceiptSettings.class);
	/**
	 * Created during class initialization, after log but before the fields declared below it, so
	 * super(log) receives a non-null logger.
	 */
	private final static ReceiptSettings instance = new ReceiptSettings();

	public static ReceiptSettings sharedInstance()
	{
		return instance;
	}

	public static final String DEFAULT_FILE_NAME = "./props/receipt.properties";
	public static final String DEFAULT_TEMPLATE_DIRECTORY = "./templates";

	private TemplateDefinitionData _templateDefinitionData;
	private TemplateDefinitionData[] _templateDefinitions = new TemplateDefinitionData[0]; // not EMPTY_TLE_DEF_DATA_ARRAY: the instance is built before it is set
	private static Logger LOGGER = LoggerFactory.getLogger(ReceiptSettings.class);
	private static final TemplateDefinitionData[] EMPTY_TLE_DEF_DATA_ARRAY = new TemplateDefinitionData[0];
	private static final String LS = System.getProperty("line.separator");

	private ReceiptSettings()
	{
		super(log);
	}

	public TemplateDefinitionData[] getDefinitions()
	{
		return this._templateDefinitions;
	}

	public TemplateDefinitionData getReceiptTemplate()
	{
		return _templateDefinitionData;
	}

	/**
	 * Builds one key=value line per user-configurable element, in the element map's iteration
	 * order, followed by TEMPLATE_NAME and, only when a path is set, TEMPLATE_FILE_PATH. For
	 * example, an element FOOTER with value Thanks yields "FOOTER=Thanks" followed by the line
	 * separator. It returns an empty string when no template is selected, and it never lists the
	 * _BASE_64 entries that store adds.
	 */
	public String listProperties()
	{
		StringBuilder sb = new StringBuilder();

		if (null != _templateDefinitionData)
		{
			Map<String, Object> dataMap = _templateDefinitionData.getUserConfigurableData();
			Iterator<String> iter = dataMap.keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				TemplateElementData tled = (TemplateElementData) dataMap.get(key);
				String strValue = tled.getValue();
				sb.append(key + "=" + strValue);
				sb.append(LS);

			}

			sb.append("TEMPLATE_NAME=" + _templateDefinitionData.getTemplateName());
			sb.append(LS);

			String path = _templateDefinitionData.getTemplateFilePath();
			if (null != path)
			{
				sb.append("TEMPLATE_FILE_PATH=" + path);
				sb.append(LS);
			}
		}

		return sb.toString();
	}

	public void load(File propsFile, File templatesDir) throws ReceiptPropertiesException
	{
		String methodName = "load(): ";

		LOGGER.debug(methodName + "ENTER");

		// An empty file lets the read below succeed on first use. If creation fails, the failure
		// is only logged, and the open that follows then throws FileNotFoundException, which
		// surfaces as ReceiptPropertiesException.
		if (!propsFile.exists())
		{
			try
			{
				propsFile.createNewFile();
			}
			catch (IOException e)
			{
				log.error("", e);

			}
		}

		LOGGER.debug("Loading the receipt properties");

		// First initialize the property values with the ones in the 'propsFile',
		// and then load the templates
		Properties props = new Properties();
		try
		{
			props.load(new FileInputStream(propsFile));
			// The properties must be in the map before the templates are read, because
			// setTemplateDefinitions looks up TEMPLATE_NAME and every element value from it.
			putProperties(props);
		}
		catch (FileNotFoundException ffe)
		{
			String strMsg = "The file " + IOUtils.getCanonicalPath(propsFile) + " is missing.";
			LOGGER.error(strMsg, ffe);

			throw new ReceiptPropertiesException(strMsg, ffe);
		}
		catch (IOException ioe)
		{
			String strMsg = "Error loading properties from " + IOUtils.getCanonicalPath(propsFile) + ".";
			LOGGER.error(strMsg, ioe);

			throw new ReceiptPropertiesException(strMsg);
		}

		// Now load the templates and associate the loaded properties with the templates
		TemplateDefinitionDataReader reader = new TemplateDefinitionDataReader(templatesDir);
		try
		{
			setTemplateDefinitions(reader.getTemplateDefinitions());
		}
		catch (IOException ioe)
		{
			String strMsg = "Unable to retrieve the templates for " + templatesDir.getName() + " directory.";
			LOGGER.error(strMsg, ioe);

			LOGGER.debug("EXIT");

			return;
		}

		LOGGER.debug(methodName + "EXIT");
	}

	@Override
	public void putString(String name, String value)
	{
		put(name, value);
	}

	@Override
	public void addString(String name, String value)
	{
		add(name, value);
	}

	/**
	 * Marks the template configured and overwrites each element value, including any default
	 * parsed from its definition, with whatever get returns for the same key.
	 */
	private void setConfiguredValues(TemplateDefinitionData tdd)
	{
		String methodName = "setConfiguredValues(): ";

		LOGGER.debug(methodName + "ENTER");

		tdd.setTemplateConfigured(true);

		Map<String, Object> dataMap = tdd.getUserConfigurableData();
		Iterator<String> iter = dataMap.keySet().iterator();
		while (iter.hasNext())
		{
			String curKey = iter.next();
			TemplateElementData tled = (TemplateElementData) dataMap.get(curKey);

			String strValue = get(curKey);
			tled.setValue(strValue);
		}

		LOGGER.debug(methodName + "EXIT");
	}

	public void setReceiptTemplate(TemplateDefinitionData data)
	{
		this._templateDefinitionData = data;
	}

	public void setTemplateDefinitions(TemplateDefinitionData[] arrData)
	{
		String methodName = "setTemplateDefinition(): ";

		LOGGER.debug(methodName + "ENTER");

		// The array is kept as given, not copied, so later changes made by the caller are visible
		// through getDefinitions.
		this._templateDefinitions = arrData;

		// If TEMPLATE_NAME is absent and this is null, equalsIgnoreCase returns false for every
		// template and none is configured. When several names match case-insensitively, each of
		// them is configured.
		String selectedTemplateName = get("TEMPLATE_NAME");

		// Set the selected template
		for (TemplateDefinitionData template : arrData)
		{
			String curTemplateName = template.getTemplateName();

			if (curTemplateName.equalsIgnoreCase(selectedTemplateName))
			{
				setConfiguredValues(template);
			}
		}

		LOGGER.debug(methodName + "EXIT");
	}

	public void store(File propsFile) throws ReceiptPropertiesException
	{
		String methodName = "store(): ";

		LOGGER.debug(methodName + "ENTER");

		if (null == propsFile)
		{
			String strMsg = "The Props file passed as argument is invalid.";
			LOGGER.error(strMsg);

			LOGGER.debug(methodName + "EXIT");

			throw new ReceiptPropertiesException(strMsg);
		}

		if (null == _templateDefinitionData)
		{
			String strMsg = "There is no receipt template configured to perform the save operation";
			LOGGER.error(strMsg);

			LOGGER.debug(methodName + "EXIT");

			throw new ReceiptPropertiesException(strMsg);
		}

		Properties props = new Properties();

		Map<String, Object> map = _templateDefinitionData.getUserConfigurableData();
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String curDataKey = iter.next();
			TemplateElementData curDataValue = (TemplateElementData) map.get(curDataKey);

			String strData = curDataValue.getValue();

			// Keys starting with IMAGE, in any case, hold a file path. For example,
			// IMAGE_LOGO=logo.bmp stores both IMAGE_LOGO and IMAGE_LOGO_BASE_64, the latter
			// holding the file's bytes encoded as Base64.
			if (curDataKey.toUpperCase().startsWith("IMAGE"))
			{
				String base64Data = null;

				try
				{
					File imgFile = new File(strData);

					// The buffer is sized from the file length cast to int, and readFully either
					// fills exactly that many bytes or throws, which becomes
					// ReceiptPropertiesException.
					byte[] bytes = new byte[(int) imgFile.length()];

					DataInputStream dis = new DataInputStream(new FileInputStream(imgFile));

					dis.readFully(bytes);
					dis.close();
					base64Data = DatatypeConverter.printBase64Binary(bytes);
				}
				catch (IOException ioe)
				{
					String strMsg = "Error occured while encoding the data into Base64 format.";
					LOGGER.error(strMsg, ioe);

					LOGGER.debug(methodName + "EXIT");

					throw new ReceiptPropertiesException(strMsg, ioe);
				}

				props.put(curDataKey + "_BASE_64", base64Data);
			}

			props.put(curDataKey, strData);
		}

		String strName = _templateDefinitionData.getTemplateName();
		// This is written after the elements, so it replaces any element that happens to be keyed
		// TEMPLATE_NAME. load reads the same key back to pick the template.
		props.put("TEMPLATE_NAME", strName);

		// If the template has a path then save the template's path as well
		String path = _templateDefinitionData.getTemplateFilePath();
		if (null != path)
		{
			props.put("TEMPLATE_FILE_PATH", path);
		}

		// Creating the file first means a creation failure is reported with its own message,
		// before any data is written.
		if (!propsFile.exists())
		{
			try
			{
				propsFile.createNewFile();
			}
			catch (IOException ioe)
			{
				String strMsg = "Error occured while attempting to create " + IOUtils.getCanonicalPath(propsFile) + " file.";
				LOGGER.error(strMsg, ioe);

				LOGGER.debug(methodName + "EXIT");

				throw new ReceiptPropertiesException(strMsg, ioe);
			}
		}

		try
		{
			// Properties.store writes the fixed text as a comment header at the top of the file,
			// followed by every entry.
			props.store(new FileOutputStream(propsFile), "Please don't manipulate this data.");
		}
		catch (FileNotFoundException fnfe)
		{
			String strMsg = "Error occured while attempting to generate the " + propsFile + " file.";
			LOGGER.error(strMsg, fnfe);

			LOGGER.debug(methodName + "EXIT");

			throw new ReceiptPropertiesException(strMsg, fnfe);
		}
		catch (IOException ioe)
		{
			String strMsg = "Error occured while attempting to generate the " + propsFile + " file.";
			LOGGER.error(strMsg, ioe);

			LOGGER.debug(methodName + "EXIT");

			throw new ReceiptPropertiesException(strMsg, ioe);
		}

		LOGGER.debug(methodName + "EXIT");
	}
}
