package com.solralio.etim.installer.util;

import com.solralio.commons.IOUtils;
import com.solralio.etim.installer.constants.SetupConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnzipUtil 
{
	/**
	 * _iTotalEntries >> Total no. of entries/Files to be unzipped
	 * _iEntriesUnzipped >> No. of Entries unzipped
	 * _bIsDone >> Is Unzipping done ???
	 */
	private int       _iTotalEntries;
	private int       _iEntriesUnzipped;
	private boolean   _bIsDone;
	
	/**
	 * The ZipFile reference
	 */
	private ZipFile   _zipFile;
	
	/**
	 * The destination dir to extract the archive at
	 */
	private File	  _dirDestination;
	
	/**
	 * Current status of the Unziping.
	 */
	private String 	  _strCurrentStatus;
	
	/**
	 * Log of the extracted entries, reset on each getLog() call.
	 */
	private StringBuffer _sbLog;
	
	/**
	 * Constructor
	 */
	public UnzipUtil(File zipFileSource, File destDir) throws ZipException, IOException
	{
		_zipFile = new ZipFile(zipFileSource);
		_dirDestination = destDir;
		// size() counts directory entries too, which is why every entry, skipped or not,
		// increments the unzipped count below, letting it reach this total.
		_iTotalEntries  = _zipFile.size();
		_iEntriesUnzipped = 0;	
		
		_sbLog = new StringBuffer();
		
	}// End of Constructor
	
	/**
	 * The getTotalEntries(..) method to return the Total no. of Entries/Files in the ZIP archive
	 */
	public int getTotalEntries()
	{
		return _iTotalEntries;
	}
	/**
	 * The getEntriesUnzipped(..) method to return the No. of Entries/Files unzipped, i.e. completed 
	 */
	public int getEntriesUnzipped()
	{
		return _iEntriesUnzipped;				
	}	
	
	
	/**
	 * Is the Unzipping Done ???
	 * @return
	 */
	public boolean isUnzippingDone()
	{
		return _bIsDone;
	}// End of isUnzippingDone(.)
		
	
	/**
	 * Set the Unzipping as Done
	 */
	public void setUnzippingDone()
	{
		_bIsDone = true;
	}// End of setUnzippingDone(.)
	
		

	
	/**
	 * Method to return the currentstatus of the unzipping process, as intermediate feedback to the user. 
	 */
	public String getCurrentStatus()
	{
		if (null == _strCurrentStatus)
		{
			_strCurrentStatus="";	//Empty String
		}
		return _strCurrentStatus;
	}// End of getCurrentStatus(.)
	
	
	/**
	 * Returns the current info that has been generated w.r.t.
	 * ZIP archive Extraction and will be refreshed.
	 */
	public String getLog()
	{
		//Simply return the current buffer and then reset it.
		String strLog = _sbLog.toString();
		
		// The log is drained on each read, so a call returns only lines added since the previous
		// call.
		_sbLog = new StringBuffer("");
		return strLog;
	}// End of getLog(.)
	
	
	
	
	
	/**
	 * The unzip method
	 */
	public void unzip() throws IOException
	{
		_dirDestination.mkdirs();
		
		// The trailing separator keeps the prefix check below from accepting a sibling such as
		// "/dest2/x" for "/dest".
		String strDestPath = _dirDestination.getCanonicalPath() + File.separator;
		
		Enumeration<?> enumZipEntries = _zipFile.entries();
		
		while (enumZipEntries.hasMoreElements()) 
		{
			ZipEntry entry = (ZipEntry)enumZipEntries.nextElement();
			
			_iEntriesUnzipped++;
			
			if (entry.isDirectory()) 
			{
				continue;
			} 
			
			//Get the File object for this compressed file entry.
			File fileOut = new File(_dirDestination, entry.getName());
			
			//Skip entries that would be written outside the destination dir
			if (!fileOut.getCanonicalPath().startsWith(strDestPath))
			{
				// Entries whose path leaves the destination, e.g. through "..", are skipped but
				// were already counted as unzipped.
				continue;
			}
			
				_strCurrentStatus = "Creating: " + IOUtils.getCanonicalPath(fileOut);
				
				//Write to StringBuffer
				_sbLog.append(_strCurrentStatus + SetupConstants.NEW_LINE);
				// Parents are created per file because directory entries are skipped and may be
				// missing from the archive.
				fileOut.getParentFile().mkdirs();										
				
				try (InputStream inStream = _zipFile.getInputStream(entry);
						FileOutputStream outStream = new FileOutputStream(fileOut))
				{
					byte[] buffer = new byte[2048];
					int read = inStream.read(buffer);

					// read() returns -1 only at end of entry, so a 0-byte read keeps looping.
					while (read >= 0) 
					{
						outStream.write(buffer, 0, read);					
						read = inStream.read(buffer);
					}// ENd of while loop
					outStream.flush();
				}
				
				Thread.yield();
				try{
					// Each extracted file adds at least 20 ms, e.g. 500 files add about 10
					// seconds.
					Thread.sleep(20);
				}catch (InterruptedException ex){
					ex.printStackTrace();
				}				
				
		}// End of while loop
		
		// Mark the unzipping as done
		_bIsDone = true;
		
		//Close the Zip Archive
		try
		{
			_zipFile.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}// End of unzip(	)
	
	

	
}// End of Class UnzipUtil
