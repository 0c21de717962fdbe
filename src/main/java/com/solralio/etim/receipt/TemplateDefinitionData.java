package com.solralio.etim.receipt;

import com.solralio.commons.IOUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One parsed .tdf definition: template name, sample image path, user-configurable elements, and
 * the template file path set by the reader.
 */
public class TemplateDefinitionData
{
	private static Logger LOGGER = LoggerFactory.getLogger(TemplateDefinitionData.class);

	private String _strTemplateName;
	private String _strImagePath;
	/**
	 * Keeps elements in file order. A repeated key replaces the earlier element but keeps its
	 * position.
	 */
	private final Map<String, Object> _mapUserConfigurationData = new LinkedHashMap<String, Object>();

	private boolean _bConfigured;
	private String _strTemplateFileToUse;

	public String getTemplateFilePath()
	{
		return this._strTemplateFileToUse;
	}

	public String getTemplateName()
	{
		return _strTemplateName;
	}

	public String getTemplateSampleImagePath()
	{
		return _strImagePath;
	}

	/**
	 * Returns the live map, so changes affect this template. All values are TemplateElementData.
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getUserConfigurableData()
	{
		return (Map<String, T>) _mapUserConfigurationData;
	}

	public boolean isConfigured()
	{
		return this._bConfigured;
	}

	/**
	 * Splits on the platform line separator, so data must be joined with it. Calling this again
	 * overwrites the name and image path and adds to the elements.
	 */
	public void parseData(String data) throws InvalidTemplateDefinitionDataException
	{
		String methodName = "parseData(): ";

		LOGGER.debug(methodName + "ENTER");

		if (null == data)
		{
			String strMsg = "The data to parse is invalid.";
			LOGGER.error(strMsg);

			LOGGER.debug(methodName + "EXIT");

			throw new InvalidTemplateDefinitionDataException(strMsg);
		}

		// Split the data by newline
		String[] lines = data.split(System.getProperty("line.separator"));

		for (String line : lines)
		{
			// Find the name of the template
			if (line.startsWith("TEMPLATE_NAME"))
			{
				// This is a prefix match with no trimming, so "TEMPLATE_NAME= Basic" gives "
				// Basic". A line without "=" makes the whole line the name.
				int iIndex = line.indexOf("=");
				_strTemplateName = line.substring(iIndex + 1);
				LOGGER.debug("The Template Name is: <" + _strTemplateName + ">");
			}

			// Find the sample image of the template for the UI
			else if (line.startsWith("TEMPLATE_SAMPLE_IMAGE"))
			{
				// TEMPLATE_SAMPLE_IMAGE=<IMAGE PATH>
				// <IMAGE PATH> - the path is relative to where the application
				// is being run from.
				int iIndex = line.indexOf("=");
				String strIMGPath = line.substring(iIndex + 1);

				File f = new File(strIMGPath.trim());
				_strImagePath = IOUtils.getCanonicalPath(f);

				LOGGER.debug("The Template sample image path is: <" + _strImagePath + ">");
			}

			else
			{
				int iPos = line.indexOf("=");

				// This data is a user configurable item
				if (-1 != iPos)
				{
					// Only lines of the form KEY=USER,... become elements; e.g.
					// "LOGO=USER,IMAGE(TYPE)" has type "USER". Other types, including
					// TEMPLATE_FILE_PATH, are ignored here.
					int iEnd = line.indexOf(",");

					if (-1 != iEnd)
					{
						// +1 to skip the =, the , itself is excluded
						String strType = line.substring(iPos + 1, iEnd).trim();

						if (strType.equalsIgnoreCase("USER"))
						{
							// this is a user configurable property
							TemplateElementData tled = new TemplateElementData(line);

							_mapUserConfigurationData.put(tled.getKey(), tled);
						}
					}
				}
			}
		}
	}

	public void setTemplateConfigured(boolean flag)
	{
		this._bConfigured = flag;
	}

	public void setTemplateFilePath(String strPath)
	{
		LOGGER.debug("The path of the Template to use is <" + strPath + ">");
		this._strTemplateFileToUse = strPath;
	}
}
