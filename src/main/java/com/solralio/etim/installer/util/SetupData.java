package com.solralio.etim.installer.util;

import com.solralio.etim.installer.constants.SetupConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the SetupData class for the Setup. It holds the data about
 * the Options selected by the user and also the Installation path etc.
 *
 */

public class SetupData {

    private static Logger _logger = LoggerFactory.getLogger(SetupData.class);
    
    /**
     * Important constants
     */
    private SetupConstants.InstallType _iInstallationType;
    /**
     * Both types, and the two paths below, stay null until their setters run, so getters can
     * return null.
     */
    private SetupConstants.OSType      _iSelectedOS;
    
    /**
     * Installation DIR.
     */
    private String               _strInstallationDIR;
    
    /**
     * The JRE location, absolute path of selected JRE.
     */
    private String               _strJRELocation;
    
    
    /**
     * The SetupData class Singleton variable.
     */
    private static SetupData     _setupData;
    
    /**
     * The default private Constructor.
     */
    private SetupData()
    {
    	_logger.debug("ENTER");
        _logger.debug("EXIT");           
    } 
    
    
    /**
     * The SetupData class Singleton method to get its reference.
     * @return SetupData
     */
    public static SetupData sharedInstance()
    {
    	_logger.debug("ENTER");    	
    	// Created on the first call only; every later call returns the same instance, so values
    	// set in one place are seen everywhere in the setup.
    	if (null == _setupData)
        {
            _logger.debug("Creating the SetupData singleton. . .");
            _setupData = new SetupData();
        }    	
    	_logger.debug("Returning SetupData, EXIT");
		return _setupData;
	}// End of sharedInstance(.)

	
	/**
	 * Sets the Installation Type for this installation. 
	 * @param type
	 */
    public void setInstallationType(SetupConstants.InstallType type)
    {
    	_logger.debug("ENTER");    	
    	_logger.debug("Setting the InstallationType: <" + type + ">.");
    	_iInstallationType = type;
    	_logger.debug("EXIT");    	    	
    }// End of setInstallationType(.)
	
    
    /**
     * Returns the Installation Type for this installation.
     * @return type
     */
    public SetupConstants.InstallType getInstallationType()
    {
    	_logger.debug("ENTER");    	    	
    	// Every getter logs at debug level on each call, so polling these values in a loop fills a
    	// debug log.
    	_logger.debug("Returning the Installation Type: <" + _iInstallationType + ">. EXIT");
    	return _iInstallationType;
    }// End of getInstallationType(.)
    
    
    /**
     * Sets the Selected OS.
     *
     */   
    public void setSelectedOS(SetupConstants.OSType type)
    {
    	_logger.debug("ENTER");    	    	
    	_logger.debug("Setting the Selected OS to: <" + type + ">.");		   
    	_iSelectedOS = type;   
    	_logger.debug("EXIT");    	    	    
    }// End of setSelectedOS(.)
    
    
    /**
     *  Returns the Selected OS.
     */
 public SetupConstants.OSType getSelectedOS()
 {
	 	_logger.debug("ENTER");    	    	
	 	_logger.debug("Returning the Selected OS to: <" + _iSelectedOS + ">. EXIT");		  
		return _iSelectedOS;      
    }// End of getSelectedOS(.)   
    
    
 /**
  * Sets the Installation DIR path
  */
 public void setInstallationDIR(String strInstallDIR)
 {
	_logger.debug("ENTER");    	    	
	_logger.debug("Setting the InstallationDIR as: <" + strInstallDIR + ">.");		  
	_strInstallationDIR = strInstallDIR;
	_logger.debug("EXIT");    	    	    
 }// End of setInstallationDIR(.)
 
 
 /**
  * Returns the Installation DIR path.
  */
 public String getInstallationDIR()
 {
	_logger.debug("ENTER");    	    	
	_logger.debug("Returning the InstallationDIR as: <" + _strInstallationDIR + ">. EXIT");		  
	return _strInstallationDIR;
 }// End of getInstallationDIR(.)
 
 
 /**
  * Sets the JRE location with the given absolute path
  */
 public void setJRELocation(String strJREDIR)
 {
	 _logger.debug("ENTER");    	    	
	 _logger.debug("Setting the JRELocation to: <" + strJREDIR + ">.");		  
	// Kept exactly as passed in; the path is neither checked for existence nor made absolute here.
	_strJRELocation = strJREDIR;
	_logger.debug("EXIT");    	    	    	 
 }// End of setJRELocation(.)
 
 
 /**
  * Returns the JRE location
  */
 public String getJRELocation()
 {
	 _logger.debug("ENTER");    	    	
	 _logger.debug("Returning JRELocation: <"+ _strJRELocation + ">. EXIT");		  
	return _strJRELocation;
 }// End of getJRELocation(.)
 
 
 
    
}// End of Class
