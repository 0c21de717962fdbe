package com.solralio.etim.installer.util;

import java.io.File;

/**
 * This class represents a Script file used by install / uninstall class.
 * 
 */
public class ScriptFile 
{
    /**
     * The Source path of the file.
     */
    private File _fileSourcePath;
    
    /**
     * The Destination Directory path (file name must be extracted from the Source path)
     */
    private File _fileDestination;

    /**
     * Default Constructor
     * 
     */
    public ScriptFile() 
    {
        super();
    }    
    
    /**
     * Sets the Source File Path with the specified File reference
     */
    public void  setSourceFilePath(File fileSPath)
    {
    	// Stored as given, with no check; null is accepted and later shows as "null" in
    	// toString().
    	_fileSourcePath = fileSPath;
    	
    }// End of setSourceFilePath(.)

    
    
    
    /**
     * Sets the Destination Directory with the specified File reference
     */
    public void  setDestinationDirectory(File fileDest)
    {
    	// Holds only the target directory, so the file name has to be taken from the source path
    	// when the copy is made.
    	_fileDestination = fileDest;
    	
    }// End of setDestinationDirectory(.)    
    
        
    /**
     * Returns the Source File path.
     */
    public File  getSourceFilePath()
    {
    	return _fileSourcePath;
    	
    }// End of getSourceFilePath(.)
    
    
    /**
     * Returns the Destination Directory.
     */
    public File  getDestinationDirectory()
    {
    	return _fileDestination;
    	
    }// End of getDestinationDirectory(.)   
    
    
    /*
     * The toString() method
     */
    @Override
    public String toString()
    {
    	// Unset fields print as "null", e.g. "[a.sh, null]" when only the source is set.
    	return "[" + _fileSourcePath + ", " + _fileDestination + "]";
    }    
    
       
}// End of Class
