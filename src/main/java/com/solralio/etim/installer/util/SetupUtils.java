package com.solralio.etim.installer.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains some utility methods that can be used in
 * retrieving, organizing and re-arranging your data and much more.
 * 
 */
public class SetupUtils 
{
	/**
	 * The default hidden constructor.
	 *
	 */
	private SetupUtils()
	{
		//Methods of this class can not be called from outside
	}// End of constructor
	
	
	/**
	 * Retrieve the specified image's ( resource's ) URL, which is very handy 
	 * for loading the image onto the Icons, Labels, Buttons etc. 
	 * 
	 * The resource is looked up through the given class reference; null is
	 * returned if the name is null or the lookup fails.
	 * 
	 * @param strResName
	 * @return URL
	 */
	public static URL getResourceURL(String strResName, Class<?> classCaller)
	{
		URL urlRes = null;
		
		// A null name returns null without a lookup.
		if (null == strResName)
		{
			return null;
		}
		try
		{
			// Relative names resolve against the caller class's package, names starting with "/"
			// against the classpath root; any exception, including a null classCaller, is
			// swallowed and null is returned.
			urlRes = classCaller.getResource(strResName);
		}
		catch (Exception ex)
		{
			/**
			 * Lookup failures are ignored.
			 */			
		}		
		
		return urlRes;

	}// End of getResourceURL(.)
	
	
	/**
	 * Parse the given Text, which is supposed to be the list of the tables
	 * of an Offline database and extracts out the table names and returns
	 * the table names in form of an array.
	 * @param strText [POSTDATA, NVPAIRS, ....]
	 * @return arrStrTableNames [String array containing the table names]
	 */
	public static String[] getOfflineDBTableNames(String strText[])
	{
		/**
		 * The List to have the names of the tables added
		 */
		List<String> listTableNames = null;		
		String		 arrStrTableNames[] = null;
		String		 strToFind = 	"CREATE TABLE";
		
		int iFound = -1;
		int iFoundEndPos = -1;
		String strLine = null;
		
		
		if (null == strText)
		{
			return null;
		}
		
		/**
		 * Init the List
		 */
		listTableNames = new ArrayList<String>();
		
		for (int i=0; i<strText.length; i++ )
		{
			strLine = strText[i];
			
			// The name is the trimmed text between "CREATE TABLE" and the first "(" in the line,
			// e.g. "CREATE TABLE POSTDATA (ID INT" gives "POSTDATA".
			iFound = strLine.indexOf(strToFind);
			
			if (-1 != iFound )
			{
				iFoundEndPos = strLine.indexOf("("); 
				if (-1 != iFoundEndPos)
				{
					/**
					 * Now the table name'd start from the index.
					 */
					try
					{
						String strTableName = strLine.substring(iFound + strToFind.length(), iFoundEndPos).trim();		
						//Now put in list
						listTableNames.add(strTableName);
					}
					catch (Throwable t)
					{
						// Reached when "(" appears before the keyword, making the substring range
						// invalid; that line is skipped.
						continue;
					}
				}// End of IF - iFoundEndPos is -1
			}
		}//End of FOR loop
		
		/**
		 * Now convert the List into an Array
		 */
		arrStrTableNames = new String[]{};
		try 
		{
			// With no matching lines the result is an empty array, not null.
			arrStrTableNames = listTableNames.toArray(arrStrTableNames);
		}
		catch (Throwable tException)
		{
			//Do nothing
		}// End of try catch
		
		return arrStrTableNames;
		
	}// End of getOfflineDBTableNames(.)
	
		
	
	
	/**
	 * The Static method which returns no. of standard space characters
	 * that are needed to indent the Offline DB Table Description.
	 */
	public static String getOfflineTableDescIndentation(String strTableName)
	{
		int iCount=0;
		// The padding fills names up to 30 columns, e.g. an 8-character name gets 22 spaces; names
		// of 30 or more characters get an empty string.
		int iBaseCount = 30;
		
		if (null == strTableName )
		{
			return null;
		}
		
		iCount = strTableName.length();
		
		StringBuffer strBF = new StringBuffer();
		
		// Pad with spaces up to the base column width
		while ( iCount < iBaseCount)
		{
			strBF.append(" ");
			iCount++;			
		}
		
		//Now return
		return strBF.toString();
		
	}// End of getOfflineTableDescIndentation(.)
	
	
}// End of Class
