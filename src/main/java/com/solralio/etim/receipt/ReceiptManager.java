/*
 * Fills receipt templates with transaction data and user settings. initialize reads settings
 * through ReceiptSettings, loads the template file named there into _propertiesReceiptData keyed
 * by language code, writes user setting values into every template once, then loads the French
 * word table and the list of leftover tags. getReceiptData later picks the requested language's
 * template, falling back to "en", puts each response element's text into its %NAME% placeholder,
 * translating to French when "fr" is asked for, and blanks listed tags left unfilled. All of this
 * state lives in one lazily created shared instance.
 */
package com.solralio.etim.receipt;

import com.solralio.commons.IOUtils;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.Subsystem;
import com.solralio.etim.shared.XmlElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subsystem implementation whose template, translation and cleanup state is built by initialize
 * and read by getReceiptData and translate; callers reach it only through sharedInstance because
 * the constructor is private.
 */
public class ReceiptManager implements Subsystem {

    private static Logger log = LoggerFactory.getLogger(ReceiptManager.class);
    
    /** The shared instance of receipt manager. */
	private static ReceiptManager SharedInstance = null;
	
	/** Receipt data (Template) Properties object */
	Properties _propertiesReceiptData = new Properties();

	/** Flag to indicate the receipt manager initialize state */
	private boolean _bConfigured = false;
	
	/*
	**************************************************************
	**	SIMPLE FRENCH TRANSLATION
	**************************************************************
	*/
    /** Translates en (SOURCE) to fr (Target) language */
    private Properties _propertiesFrenchTranslations = new Properties(); 
    
    /*
    **************************************************************
    **	ARRAY LIST OF TAGS TO CLEAN UP FROM REPLACED RECEIPT DATA. 
    **************************************************************
    */
    private List<String> _arrayListCleanup = new ArrayList<String>();
    
	/**
	 * Replaces each %KEY% tag in the template value with the user setting of that key,
	 * escaping '$' and '^' for use as a regex replacement.
	 */
	private static String setUserConfiguredData(String strTemplateValue, ReceiptSettings receiptSettings) {
		
		log.debug("Replacing the User Configured Data values in the receipt template.");
		// Each settings key K becomes the placeholder %K%; e.g. a setting FEE with value $2
		// becomes the replacement \$2, so 'Fee: %FEE%' turns into 'Fee: $2' instead of replaceAll
		// reading $2 as a group reference.
		for(Object keyObject : receiptSettings.keySet()) {
			String key = keyObject.toString();
			String val = receiptSettings.get(key);
			// The built key is a regex pattern for replaceAll, so a key containing regex
			// metacharacters matches by regex rules rather than as plain text.
			key = "%" + key + "%";
			StringBuilder fixedVal = new StringBuilder();
			// Only '$' and '^' are escaped here, while getReceiptData also escapes backslashes.
			for(char c : val.toCharArray()) {
				if('$' == c) {
					fixedVal.append("\\$");
					continue;
				}
				if('^' == c ) {
					fixedVal.append("\\^");
					continue;
				}
				fixedVal.append(c);
			}
			// replaceAll fills every occurrence, so a placeholder used several times in one
			// template is filled at each spot.
			strTemplateValue = strTemplateValue.replaceAll(key, fixedVal.toString());
		}
		log.debug("Finished replacing the User Configured Data values in the receipt template.");
		return strTemplateValue;
	}

	/**
	 * Returns the shared instance of the Receipt Manager object
	 * @return The shared instance of the Receipt Manager object
	 */
	public static ReceiptManager sharedInstance() {
        String strProcName = "sharedInstance(): ";
        log.trace(strProcName + "ENTER");
		// Created on the first call; every later call returns the same object with whatever
		// initialize has loaded into it.
		if ( null == SharedInstance ) {
            log.trace(strProcName + "creating ReceiptManager object.");
			SharedInstance = new ReceiptManager();			
		}
        log.trace(strProcName + "EXIT");
		return SharedInstance;
	}
	
	/**
	 * Constructor
	 */
	private ReceiptManager() {
	}

	/**
	 * Blanks placeholders that no response element filled: each tag in _arrayListCleanup that
	 * still occurs is replaced by a single space, in list order; e.g. 'Tip: %TIP_AMOUNT%' becomes
	 * 'Tip:  '. Null or blank text is returned as given.
	 */
	private String cleanupReceiptData(String strReceiptData) {
	    String strProcName = "cleanupReceiptData(): ";
	    log.info(strProcName + "ENTER");
	    
	    if ( null == strReceiptData || strReceiptData.trim().isEmpty() ) {
	        log.warn(strProcName + "The Receipt Data is null or empty. Nothing to cleanup. EXIT I");
	        return strReceiptData;
	    }
	    
	    if ( null == _arrayListCleanup ) {
	        log.warn(strProcName + "The Cleanup List is empty. EXIT II");
	        return strReceiptData;
	    }
	    
	    for (int iCount=0; iCount < _arrayListCleanup.size(); iCount++) {
	        String strTag = _arrayListCleanup.get(iCount);
	        // indexOf tests the tag as plain text while replaceAll treats it as a regex; tags made
	        // only of %, letters, digits and underscores, like the built-in ones, match the same
	        // text either way.
	        if (-1 != strReceiptData.indexOf(strTag)) {
			   log.debug(strProcName + "Cleanup <" + strTag + ">");
			   strReceiptData = strReceiptData.replaceAll (strTag, " ");
			}
	    }
	    
	    log.debug(strProcName + "EXIT");
	    return strReceiptData;
	}
	
	/**
	 * Returns the simple french translations of the source (SOURCE) word
	 * @param sourceEnglishWord The english word
	 * @return String The French translation 
	 */
	private String frenchTranslation(String sourceEnglishWord) {
	    String strProcName = "frenchTranslation(): ";
	    log.debug(strProcName + "ENTER");
	    
	    if ( null == sourceEnglishWord || sourceEnglishWord.trim().isEmpty() ) {
	        log.debug(strProcName + "The Source word is null or empty. EXIT I");
	        return sourceEnglishWord;
	    }
	    
	    if ( null == _propertiesFrenchTranslations ) {
	        log.error(strProcName + "French Translations not loaded. EXIT II");
	        return sourceEnglishWord;
	    }
	    
	    // The word is upper-cased before lookup, so 'approved' and 'APPROVED' both find the
	    // APPROVED key (Approuvee in the default table); a word with no entry is returned
	    // unchanged.
	    String strFrenchTranslatedWord = _propertiesFrenchTranslations.getProperty(sourceEnglishWord.toUpperCase(), sourceEnglishWord);
	    log.debug(strProcName + "The French Translation for <" + sourceEnglishWord + "> is <" + strFrenchTranslatedWord + ">");
	    log.debug(strProcName + "EXIT");
	    return strFrenchTranslatedWord;
	}
	
    /**
     *
     * @param xMLElementObject The response data element
     * @param listLanguage The requested language
     * @return The Template and replaced Receipt data in requested language
     */
    public String getReceiptData( XmlElement xMLElementObject, String listLanguage) {
        
		String strProcName = "getReceiptData(): ";
		
		log.trace(strProcName + "ENTER");
		
		//Response XMLElement object checks
		if( null == xMLElementObject) {
			log.error("The response XMLElement is null");
			return null;
		}

		String strReceiptData;
		
		log.debug("Replacing the Receipt Components.");
		
		//check for the English Template data
		strReceiptData = _propertiesReceiptData.getProperty(ReceiptConstants.LANGUAGE_CODE_ENGLISH);
		// The English template is required even when another language is requested, since it is
		// the fallback; if initialize loaded none, callers get null.
		if( null == strReceiptData || strReceiptData.trim().isEmpty() ) {
			
			log.error("Mandatory English (en) Receipt Template data not found");
			return null;
		}
		
		// A null language selects "en"; any other value, even an empty string, is used as the
		// template key as given.
		String strTemplateName = ReceiptConstants.DEFAULT_LANGUAGE_CODE;
		if( null != listLanguage ) {
			strTemplateName = listLanguage;
		}

		//use the Template of the requested language if there is one, else keep the English one
		String strTemplateData = _propertiesReceiptData.getProperty(strTemplateName);
		// e.g. with listLanguage "fr" and a template file holding only an "en" entry, the English
		// layout is kept but element values are still translated to French below.
		if( null != strTemplateData && !strTemplateData.trim().isEmpty() ) {
			strReceiptData = strTemplateData;
		}
			
		XmlElement xMLElementObj;
		long startTime = System.currentTimeMillis();
		// Each non-null child element fills the placeholder named after itself, so an element
		// named RESULT replaces %RESULT%; placeholders with no matching element are left for
		// cleanupReceiptData.
		for(XmlElement element : xMLElementObject.values()) {
			
			if(element != null) {
				//get the values for the group
				xMLElementObj = element;
				
				//Translate the data if requested language is not the english.
				String strValue = translate(xMLElementObj.getInnerXML(), listLanguage);
				
				// Escaping '$', '^' and '\' makes replaceAll insert the value as literal text;
				// e.g. an amount $10.00 becomes \$10.00 and prints as $10.00 rather than being
				// read as a group reference.
				StringBuilder fixedVal = new StringBuilder();
				for(char c : strValue.toCharArray()) {
					if('$' == c) {
						fixedVal.append("\\$");
						continue;
					}
					if('^' == c) {
						fixedVal.append("\\^");
						continue;
					}
					if('\\' == c) {
						fixedVal.append("\\\\");
						continue;
					}
					
					fixedVal.append(c);
				}
				
				String strKey = "%" + xMLElementObj.getName() + "%";
				
				// Elements are applied in the order values() gives them; inserted text that
				// happens to contain another element's %name% can be replaced by a later element.
				strReceiptData = strReceiptData.replaceAll (strKey, fixedVal.toString());

			}
		}
		// Cleanup runs after every substitution so it blanks only tags that no element filled.
		strReceiptData = cleanupReceiptData(strReceiptData);
		long endTime = System.currentTimeMillis();
		log.debug(strProcName + "The Total Time taken for receipt replace is <" + (endTime-startTime) + ">");
		
		log.debug("Replaced the available Receipt components.");
		log.trace(strProcName + "EXIT");
		
		return strReceiptData;
	}
		
	/**
	 * Sets up the manager in a fixed order: settings, template file, user data, French table,
	 * cleanup list. Each early return leaves it unconfigured, while settings and read errors are
	 * logged and rethrown as ETIMException. User data is written into templates only after the
	 * file is loaded, and the French table and cleanup list are loaded only when a template file
	 * was read.
	 */
	@Override
	public void initialize(String receiptDataTemplateConfigFile) throws ETIMException {

		String configFilePath = receiptDataTemplateConfigFile;
		log.debug("The Receipt Props file name to set is <" + configFilePath + ">");
		
		/**load the receipt properties file */
		log.debug("Loading the receipt properties from the properties file <" + configFilePath + ">");
		File receiptSettingsFile 	= new File(configFilePath);
		// Relative paths here and below resolve against the process working directory.
		File templateDefIssuersDir 	= new File("./templates");
		ReceiptSettings receiptSettings = ReceiptSettings.sharedInstance();
		
		try {
			receiptSettings.load(receiptSettingsFile, templateDefIssuersDir);
		} catch (ReceiptPropertiesException ex) {
			log.error(ex.getMessage(), ex);
			throw new ETIMException(ex);
		}
		
		// A missing TEMPLATE_NAME setting leaves the manager unconfigured without logging a
		// reason.
		String strValue = receiptSettings.get(ReceiptConstants.TEMPLATE_NAME);
		if ( null == strValue ) {
			_bConfigured = false;
			return;
		}
		
		// Matched ignoring case, so 'no template' also disables receipts.
		if( strValue.equalsIgnoreCase(ReceiptConstants.NO_TEMPLATE)) {
			log.debug("No receipt configured for this instance.");
			_bConfigured = false;
			return; //no template is configured.
		}
				
		//load the template file.
		strValue = receiptSettings.get(ReceiptConstants.TEMPLATE_FILE_PATH);
		if( null == strValue ) {
			
			log.error("The Template File path property is invalid in Receipt properties.");
			_bConfigured = false;
			return;
		}
		
		File templateFile = new File(strValue);
		// isFile is false both for a missing path and for a directory, and either one stops
		// initialization here.
		if( !templateFile.isFile()) {
			
			log.error("The Receipt template file" + IOUtils.getCanonicalPath(templateFile) + " to read is not a valid file.");
			_bConfigured = false;
			return;
		}
		
		//Read the template file.
		try {
			
			// Template entries are added to those already held, so calling initialize again merges
			// the new file's keys over the old ones instead of replacing the whole set.
			loadTemplateFile(templateFile);
		} catch (IOException e) {
			
			_bConfigured = false;
			log.error("Unable to read the receipt template file."+ e.getMessage(), e);
			throw new ETIMException(e);
		}
		
		// Must follow loadTemplateFile, since it rewrites the loaded template values with user
		// settings; getReceiptData then only has response fields left to fill.
		updateTemplateWithUserConfiguredData(receiptSettings);
		initializeFrenchTranslations();
		initializeCleanupList();
		log.debug("Receipt is configured for this instance");
		// Set only after all steps finished, so isReceiptConfigured reports false after any early
		// return.
		_bConfigured = true;
	}

	/**
	 * Rebuilds the tag list from cleanuplist.dat, one trimmed tag per non-blank line, and falls
	 * back to the built-in tags when the file is absent, unreadable or yields no tags.
	 */
	private void initializeCleanupList() {
	    
	    String strProcName = "initializeCleanupList(): ";
	    log.debug(strProcName + "ENTER");
	    
	    // A fresh list on each call, so tags from an earlier initialize do not carry over.
	    _arrayListCleanup = new ArrayList<String>();
	    
	    FileReader fileCleanupList;
	    BufferedReader bufferedReaderCleanupList;
	    File file = new File("./vfiti/templates/cleanuplist.dat");
	    log.info(strProcName + "Attempting to load from <" + IOUtils.getCanonicalPath(file) + ">. . .");
	    
	    if ( file.exists() ) {
	        
	        log.debug(strProcName + "Found cleanup list. Start loading. . .");
	        
	        try {
                fileCleanupList = new FileReader(file);
                bufferedReaderCleanupList = new BufferedReader(fileCleanupList);
                
                String line = bufferedReaderCleanupList.readLine();
                while ( null != line ) {
                    line = line.trim();
                    if ( null == line || line.trim().isEmpty() ) {
                        
                        //do nothing
                    }
                    else {
                        
                        _arrayListCleanup.add(line);
                    }
                    line = bufferedReaderCleanupList.readLine();
                }
                bufferedReaderCleanupList.close();
            } catch (FileNotFoundException ex) {
                log.warn(strProcName + "Error loading cleanup list. The default cleanup list will be initialized.",ex);
                // A read error discards the tags already read, so the built-in list is used rather
                // than a partial one.
                _arrayListCleanup.clear();
            } catch (IOException ex) {
                log.warn(strProcName + "Error loading cleanup list. The default cleanup list will be initialized.",ex);
                _arrayListCleanup.clear();
            }   
	    }
	    
	    // Also true when the file exists but holds only blank lines.
	    if ( 0 == _arrayListCleanup.size() ) {
	        
	        log.info(strProcName + "User defined cleanup list not loaded. Loading default. . .");
	        // Built-in tags are plain %NAME% text with no regex metacharacters, so the indexOf
	        // check and replaceAll in cleanupReceiptData agree on them.
	        _arrayListCleanup.add("%IMAGE_EN_BASE_64%");
	        _arrayListCleanup.add("%HEADER_EN%");
	        _arrayListCleanup.add("%TRAILER_EN%");
	        _arrayListCleanup.add("%IMAGE_FR_BASE_64%");
	        _arrayListCleanup.add("%HEADER_FR%");
	        _arrayListCleanup.add("%TRAILER_FR%");
	        _arrayListCleanup.add("%IMAGE_EN_CHECK_APPROVAL_BASE_64%");
	        _arrayListCleanup.add("%HEADER_EN_CHECK_APPROVAL%");
	        _arrayListCleanup.add("%TRAILER_EN_CHECK_APPROVAL%");
	        _arrayListCleanup.add("%IMAGE_EN_CHECK_DECLINE_BASE_64%");
	        _arrayListCleanup.add("%HEADER_EN_CHECK_DECLINE%");
	        _arrayListCleanup.add("%TRAILER_EN_CHECK_DECLINE%");
	    	_arrayListCleanup.add("%DATE%");
	    	_arrayListCleanup.add("%TIME%");
	    	_arrayListCleanup.add("%COMMAND%");
	    	_arrayListCleanup.add("%RESULT%");
	    	_arrayListCleanup.add("%AUTH_CODE%");
	    	_arrayListCleanup.add("%REFERENCE%");
	    	_arrayListCleanup.add("%TROUTD%");
	    	_arrayListCleanup.add("%ACCT_NUM%");
	    	_arrayListCleanup.add("%PAYMENT_MEDIA%");
	    	_arrayListCleanup.add("%CARDHOLDER%");
	    	_arrayListCleanup.add("%SURCHARGE_AMOUNT%");
	    	_arrayListCleanup.add("%CASHBACK_AMNT%");
	    	_arrayListCleanup.add("%TIP_AMOUNT%");
	    	_arrayListCleanup.add("%TRANS_AMOUNT%");
	        // A tag listed twice costs nothing extra: after the first replacement indexOf no
	        // longer finds it.
	        _arrayListCleanup.add("%TRAILER_FR%");
	    	_arrayListCleanup.add("%NAME%");
	    	_arrayListCleanup.add("%ADDRESS%");
	    	_arrayListCleanup.add("%CITY%");
	    	_arrayListCleanup.add("%STATE%");
	    	_arrayListCleanup.add("%CUSTOMER_ZIP%");
	    	_arrayListCleanup.add("%SVC_PHONE%");
	        _arrayListCleanup.add("%MERCH_NUM%");    
	        _arrayListCleanup.add("%TERM_NUM%"); 
	        _arrayListCleanup.add("%DEBIT_TYPE%"); 
	        _arrayListCleanup.add("%TRACE_CODE%");
	        _arrayListCleanup.add("%ABA_NUM%");
	        _arrayListCleanup.add("%CHECK_NUM%");
	        _arrayListCleanup.add("%RECORD_NUM%");
	        _arrayListCleanup.add("%CLERK_ID%");
	        _arrayListCleanup.add("%INVOICE%");    
	        _arrayListCleanup.add("%TRANSACTION_ID%");    
	        _arrayListCleanup.add("%RTRVL_REF_NUM%");    
	        _arrayListCleanup.add("%SERVICE_FEE%");    
	        _arrayListCleanup.add("%MODIFIER%");    
	        _arrayListCleanup.add("%FREE_FORM_DATA%");    
	        
	    }
	    
	    log.debug(strProcName + "....................Receipt Tags Cleanup List....................");
	    for (int iCount=0; iCount < _arrayListCleanup.size(); iCount++) {
	        
	        log.debug(strProcName + "|Cleanup tag <" + _arrayListCleanup.get(iCount) + ">");
	    }
	    log.debug(strProcName + "|...................Receipt Tags Cleanup List....................");
	    log.debug(strProcName + "EXIT");
	}

	/**
	 * Loads en-fr.xlate as properties mapping English words to French, or the built-in table when
	 * the file is missing, unreadable or empty; keys must be upper case, because frenchTranslation
	 * upper-cases the word before lookup.
	 */
	private void initializeFrenchTranslations() {
	    
	    String strProcName = "initializeFrenchTranslations(): ";
	    log.debug(strProcName + "ENTER");
	    
	    // A fresh table on each call, so entries from an earlier initialize are dropped.
	    _propertiesFrenchTranslations = new Properties();
	    
	    File file = new File ("./vfiti/templates/en-fr.xlate");
	    log.debug(strProcName + "Attempting to load <" + IOUtils.getCanonicalPath(file) + ">. . .");
	    
	    if ( file.exists() ) {
	        
            try {
                _propertiesFrenchTranslations.load(new FileInputStream(file));
            } catch (FileNotFoundException ex) {
                
                // A failed load may leave some entries behind; clearing them makes the size check
                // below install the full default table.
                _propertiesFrenchTranslations.clear();
                log.warn(strProcName + "Error Loading French Translations. Loading default french translations. . .", ex);
            } catch (IOException ex) {
                
                _propertiesFrenchTranslations.clear();
                log.warn(strProcName + "Error Loading French Translations. Loading default french translations. . .", ex);
            }
	    }
	    
	    if ( 0 == _propertiesFrenchTranslations.size() ) {
	        
	        log.info(strProcName + "Loading Default French Translations. . .");
	        // e.g. the word 'Sale' is upper-cased to SALE and comes back as 'Achat'.
	        _propertiesFrenchTranslations.setProperty("SALE","Achat");        
	        _propertiesFrenchTranslations.setProperty("PRE_AUTH","Pre autorisation");
	        _propertiesFrenchTranslations.setProperty("CREDIT","Credit");
	        _propertiesFrenchTranslations.setProperty("VOICE_AUTH","Autorisation par voix");
	        _propertiesFrenchTranslations.setProperty("VOID","Annulation");
	        _propertiesFrenchTranslations.setProperty("CAPTURED","Capturee");
	        _propertiesFrenchTranslations.setProperty("DECLINED","Rejetee");
	        _propertiesFrenchTranslations.setProperty("APPROVED","Approuvee");
	        _propertiesFrenchTranslations.setProperty("ERROR","Erreur");
	        _propertiesFrenchTranslations.setProperty("VOIDED","Annulee");
	        _propertiesFrenchTranslations.setProperty("SWIPED","GLISSEE");
	        _propertiesFrenchTranslations.setProperty("KEYED","Entre a main");
	    }
	    
	    log.debug(strProcName + "EXIT");
	}
	
	/**
	 * Returns true if the receipt is configured for this instance
	 * @return true if the receipt is configured for this instance
	 */
	public boolean isReceiptConfigured() {
        
        String strProcName = "isReceiptConfigured(): ";
        log.debug(strProcName + "ENTER");
        log.info("Is Receipt Configured <" + _bConfigured +">" );
        log.debug(strProcName + "EXIT");
	    // False until initialize finishes every step, and false again after an initialize that
	    // returned early.
	    return _bConfigured;
	}

	/**
	 * Does nothing; templates, translations and cleanup tags change only when initialize runs
	 * again.
	 */
	@Override
	public void reload() {
		
	}

	/**
	 * Reads the whole file into a buffer sized from File.length, decodes it with the platform
	 * default charset and loads the result as properties, one template per language-code key such
	 * as en or fr.
	 */
	private void loadTemplateFile(File receiptTemplateFile) throws IOException {
		
		String strProcName = "readTemplateFile(): ";
		log.debug(strProcName + "ENTER");
		
		log.debug("Reading the receipt template file " + IOUtils.getCanonicalPath(receiptTemplateFile));
		
		FileInputStream fisTemplateFile = new FileInputStream(receiptTemplateFile);
		byte[] bArrFileBuffer = null;     

		//file.length in bytes.
	    bArrFileBuffer = new byte[(int)receiptTemplateFile.length()];
	    fisTemplateFile.read(bArrFileBuffer);
	    fisTemplateFile.close();
	    
	    //read the template data from the properties file
	    String strReceiptTemplateData = new String(bArrFileBuffer);
	    
	    log.debug("Completed reading the file successfully");
	    log.debug(strProcName + "Loading data to properties. . .");
	    
	    ByteArrayInputStream inputStream = new ByteArrayInputStream(strReceiptTemplateData.getBytes());
	    _propertiesReceiptData.load(inputStream);
	    log.debug(strProcName + "Properties Loaded!");
	    log.debug(strProcName + "EXIT");
	}

	/**
	 * Returns the translated text if it exists
	 * @param key
	 * @param language
	 * @return the translated text, or the key itself if there is no translation
	 */
	public String translate(String key, String language) {
		
		log.debug("translate(): ENTER");
		
		// Only a non-blank key with language "fr" in any case is translated; e.g. ("DECLINED",
		// "FR") gives Rejetee with the default table, while ("DECLINED", "en"), a null language or
		// a blank key returns the key unchanged.
		if ( null != key && !key.trim().isEmpty() ) {
		    
		    if ( null != language && !language.trim().isEmpty() ) {
		        
		        //code to translate the value to required langauge.
	            //CURRENTLY, WE ARE TRANSLATING ONLY TO FRENCH.
	            if ( language.equalsIgnoreCase("fr") ) {
	                
	                //translate key to French
	                key = frenchTranslation(key);
	            }		        
		    }
		}
		return key;
	}

	/**
	 * Runs setUserConfiguredData on every template value and stores the result under the same key,
	 * so each language's user-setting placeholders are filled once during initialize instead of
	 * for every receipt.
	 */
	private void updateTemplateWithUserConfiguredData(ReceiptSettings receiptSettings) {
	    
	    String strProcName = "updateTemplateWithUserConfiguredData(): ";
	    log.debug(strProcName + "ENTER");
	    
	    if ( null == _propertiesReceiptData ) {
	        
	        log.error(strProcName + "Template Data Properties not found. EXIT");
	        return;
	    }
	    
	    String key;
	    String templateValue;
	    
	    // setProperty only replaces values of keys already present, so the key set being iterated
	    // does not change.
	    for(Object keyObject : _propertiesReceiptData.keySet()) {
	        
	        key = keyObject.toString();
	        log.debug(strProcName + "Trying to get Template Value for <" + key + ">");
	        templateValue = _propertiesReceiptData.getProperty(key);
	        
	        log.info(strProcName + "Template Value for <" + key + " is <" + templateValue + ">");
	        
	        log.debug(strProcName + "Attempting to Update Template with User Set Data. . .");
	        String strUpdatedTemplateValue = setUserConfiguredData(templateValue, receiptSettings);
	        
	        log.info(strProcName + "Template Data for <" + key + "> after replacing with user data is <" + strUpdatedTemplateValue + ">");
	        
	        log.debug(strProcName + "Reset Value for <" + key + "> with updated template.");	
	        _propertiesReceiptData.setProperty(key, strUpdatedTemplateValue);
	        log.debug(strProcName + "EXIT");
	    }	    
	}
}
