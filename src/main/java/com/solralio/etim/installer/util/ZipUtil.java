/*
 * Packs every regular file under a directory tree into a zip archive, naming each entry by its
 * path relative to the root. createZipFile opens the output stream, insertFolder walks
 * subdirectories recursively, and insertFile copies each file's bytes into its own entry. Folders
 * get no entries of their own, so empty ones are left out.
 */
package com.solralio.etim.installer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtil 
{
    private static final Logger log =
        LoggerFactory.getLogger(ZipUtil.class);

    
	/**
	 * 
	 * @param resourceDir 
	 * @param zipTargetFile - result zip-file including path
	 * @return returns true if the zip file created successfully
	 * @throws IOException 
	 */
	public static boolean createZipFile(File resourceDir, File zipTargetFile) throws IOException{

		String logMsgPrefix = "zipFile(): ";
		log.debug(logMsgPrefix + "ENTER.");
		
		ZipOutputStream zos = null;
		
		try
		{
			// Opening the target creates or truncates it; a FileNotFoundException is logged and
			// rethrown.
			zos = new ZipOutputStream(new FileOutputStream(zipTargetFile));

			//add content to zip
			ZipUtil.insertFolder(resourceDir, resourceDir, zos);
		}
		catch (FileNotFoundException e) 
		{
			log.error(logMsgPrefix + e.getMessage());
			throw e;
		}
		finally 
		{
			// zos stays null if the target could not be opened; closing it also finishes the
			// archive.
			if(null!=zos)
			{
				zos.close();
			}
		}

		log.debug(logMsgPrefix + "EXIT.");
		return true;
	}

	
	
	
	private static void insertFile(File resourceDir, File file, ZipOutputStream zos) throws IOException {
		String logMsgPrefix = "addFileToZip(): ";
		log.debug(logMsgPrefix + "ENTER");

		FileInputStream fis = null;
		
		try 
		{
			// The entry name is the file URI relativized against the root, e.g. root /a/ and file
			// /a/b/c.txt give b/c.txt.
			fis = new FileInputStream(file);

			//create directory structure under zip's folder
			zos.putNextEntry(new ZipEntry(resourceDir.toURI().relativize(file.toURI()).getPath()));			
			byte[] buff = new byte[1024];
			//read from given file
			int len = fis.read(buff);
			
			// read returns -1 at end of file, which ends the copy.
			while (0 < len) {
				//write content of file given into zip
				zos.write(buff, 0, len);
				len = fis.read(buff);
			}
		}
		catch (FileNotFoundException e) 
		{
			log.error(logMsgPrefix + e.getMessage());
			throw e;
		}
		finally 
		{
			if(null!=fis){
				fis.close();
			}
			
			log.debug(logMsgPrefix + "EXIT");
		}
	}

	private static void insertFolder(File resourceDir, File currentFolder, ZipOutputStream zos) throws IOException {
		// listFiles gives no fixed order, so entry order may differ between runs.
		for (File file : currentFolder.listFiles()) {
			if (file.isDirectory()) {
				insertFolder(resourceDir, file, zos);
			} else {
				insertFile(resourceDir, file, zos);
			}
		}
	}
	
	
}
