/*
 * Reads and writes a sectioned INI-style configuration file and keeps its sections in three tiers:
 * one general map, global maps keyed by category, and local maps keyed by section id. load resets
 * the tiers and splits the file into bracketed sections, parsing each body with PropertyMap.load.
 * It then files each section by the SECTIONTYPE value inside it (GENERAL, GLOBAL or LOCAL), checks
 * that every local section has a global section for its category, and calls the subclass hook
 * validateSettings last. Lookups can layer the tiers so that more specific keys override general
 * ones. store writes the general section, then each global section followed by its local sections.
 */
package com.solralio.etim.shared;

import com.solralio.commons.IOUtils;
import com.solralio.etim.common.Strings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public abstract class IniMap
{
    /**
     * Diagnostics logger supplied through the constructor and used for tracing, warnings and
     * errors.
     */
    private final Logger log;
    
    /**
     * Shared zero-length result returned by getLocalSectionsForCategory when no local sections map
     * exists.
     */
    private static final PropertyMap[] EMPTY_PROPS_ARRAY = new PropertyMap[]{};
    public static final String GENERAL = "GENERAL";
    /**
     * Keys stamped into each stored global or local section; on load, the SECTIONTYPE value inside
     * a section body, not the bracketed header, decides which tier the section joins.
     */
    protected static final String SECTIONTYPE = "SECTIONTYPE";
    protected static final String SECTIONID = "SECTIONID";
    public static final String SECTIONCATEGORY = "SECTIONCATEGORY";
    /**
     * SECTIONTYPE values, compared case-insensitively in sortSections.
     */
    private static final String SECTIONTYPE_GENERAL = "GENERAL";
    private static final String SECTIONTYPE_GLOBAL = "GLOBAL";
    protected static final String SECTIONTYPE_LOCAL = "LOCAL";
    
    /**
     * Line ending used for the section text rebuilt in createSections and for the bodies written
     * by store.
     */
    private static final String NEWLINE = "\r\n";
    
    /**
     * Header written at the top of the stored file; %s receives the current date, and %n becomes
     * the platform line separator, which can differ from NEWLINE.
     */
    private static final String PROPERTIES_FILE_WARN_MSG =
                    "# This file contains the application configuration data. It should%n"
                    + "# not be edited or modified. The values should be configured through%n"
                    + "# the configuration utility. Modifying manually may cause unexpected%n"
                    + "# results.%n"
                    + "# %s.%n%n"
                    ;  
    
    /**
     * Tier state, null until load or cleanUp creates empty containers or a setter installs a
     * value; global maps are keyed by category and local maps by section id.
     */
    private PropertyMap _propertiesGeneral = null;
    private Map<String, PropertyMap> _htPropertiesGlobal = null;
    private Map<String, PropertyMap> _htPropertiesLocal = null;
    
    /**
     * Renders one section as key=value lines in sorted key order, each ended by CRLF; returns null
     * for a null map.
     */
    private static String convertPropertiesToNVP(PropertyMap properties)
    {
        String nvps = null;
        if (null != properties)
        {
            StringBuilder nvpsBuff = new StringBuilder();
            for (Object oKey : properties.sortedKeyList())
            {
                String key = oKey.toString();
                String value = properties.getString(key, null);
                nvpsBuff.append(key);
                nvpsBuff.append('=');
                nvpsBuff.append(value);
                nvpsBuff.append(NEWLINE);
            }
            nvps = nvpsBuff.toString();
        }
        return nvps;
    }
    
    /**
     * Returns the input unchanged when the category is blank or the map is null; otherwise it
     * fills a new map via putAll and stamps SECTIONTYPE=GLOBAL and SECTIONCATEGORY on it, so the
     * stamps never land in the caller's map.
     */
    private static PropertyMap prepareGlobalSection(String category, PropertyMap properties)
    {
        PropertyMap p = null;
        if (Strings.isNullOrWhiteSpace(category))
        {
            p = properties;
        }
        else if (null == properties)
        {
            p = null;
        }
        else
        {
            p = new PropertyMap();
            p.putAll(properties);
            p.putString(SECTIONTYPE, SECTIONTYPE_GLOBAL);
            p.putString(SECTIONCATEGORY, category);
        }
        return p;
    }
    
    /**
     * Same approach as prepareGlobalSection, but stamps LOCAL, the category and SECTIONID; a blank
     * category or identifier leaves the input unchanged.
     */
    private static PropertyMap prepareLocalSection(String category, String identifier, PropertyMap properties)
    {
        PropertyMap p = null;
        if (Strings.isNullOrWhiteSpace(category))
        {
            p = properties;
        }
        else if (Strings.isNullOrWhiteSpace(identifier))
        {
            p = properties;
        }
        else if (null == properties)
        {
            p = null;
        }
        else
        {
            p = new PropertyMap();
            p.putAll(properties);
            p.putString(SECTIONTYPE, SECTIONTYPE_LOCAL);
            p.putString(SECTIONCATEGORY, category);
            p.putString(SECTIONID, identifier);
        }
        return p;
    }
    
    /**
     * Constructor for a Multi Properties map.
     * @param log - Logger used for diagnostics.
     */
    protected IniMap(Logger log)
    {
        this.log = log;
    }
    
    /**
     * Fails with ETIMException for a null file, a missing path, or a path that is not a regular
     * file, such as a directory.
     */
    private void checkLocation(File propertiesFile)
            throws ETIMException
    {
        String prefix = "checkLocation(): ";
        log.trace(prefix + "ENTER");
        if (null == propertiesFile)
        {
            throw new ETIMException("Invalid Properties File Object: null");
        }
        if (!propertiesFile.exists())
        {
            throw new ETIMException("Properties File " + IOUtils.getCanonicalPath(propertiesFile) + " not found.");
        }
        if (!propertiesFile.isFile()) 
        {
            throw new ETIMException("Invalid Properties File  " + IOUtils.getCanonicalPath(propertiesFile));
        }
        log.trace(prefix + "EXIT");
    }
    
    /**
     * Replaces all three tiers with fresh empty containers; load calls it before reading and again
     * after an ETIMException, so a failed load leaves empty tiers.
     */
    private void cleanUp()
    {
        _propertiesGeneral = new PropertyMap();
        _htPropertiesGlobal = new HashMap<>();
        _htPropertiesLocal = new HashMap<>();
    }
    
    /**
     * Splits the file into its named sections.
     * @param propertiesFile - the file to read
     * @return the sections by name, or null if the file has none
     * @throws ETIMException if a section name occurs twice
     */
    private Map<String, PropertyMap> createSections(File propertiesFile)
            throws IOException, ETIMException
    {
        FileInputStream fis = new FileInputStream(propertiesFile);
        Map<String, PropertyMap> htSections = null;
        // inSection turns true at the first valid header, so lines before it are dropped;
        // sectionSaved records whether the current body has already been parsed.
        boolean inSection = false;
        boolean sectionSaved = false;
        PropertyMap section = new PropertyMap();
        StringBuilder bufSectionData = new StringBuilder();
        // The reader decodes with the platform charset, the same one getBytes uses below when the
        // body text is parsed again.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            // Lines are trimmed, so indented comment and header markers are still recognised, and
            // blank lines are skipped.
            line = line.trim();
            if (0 < line.length())
            {
                char firstChar = line.charAt(0);
                if ('#' == firstChar)
                {
                    //comment
                    continue;
                }
                else if (';' == firstChar)
                {
                    //comment
                    continue;
                }
                else if ('[' == firstChar)
                {
                    // A line that starts with '[' but does not end with ']' is ignored entirely
                    // and is not added to any body.
                    if (line.endsWith("]"))
                    {
                        if (null == htSections)
                        {
                            htSections = new HashMap<>();
                        }
                        // For example, "[PAY_1]" gives the name "PAY_1"; a blank name such as "[
                        // ]" is ignored, so the lines after it keep going into the previous
                        // section's body.
                        String sectionName = line.substring(1, line.length() - 1);
                        if (!Strings.isNullOrWhiteSpace(sectionName))
                        {
                            // The previous body is parsed into its map object, which is already
                            // registered in htSections, so that entry gains its contents in place.
                            if (inSection)
                            {
                                //close previous section
                                section.load(new ByteArrayInputStream(bufSectionData.toString().getBytes()));
                                sectionSaved = true;
                                bufSectionData = new StringBuilder();
                            }
                            
                            inSection = true;
                            section = new PropertyMap();
                            // A repeated header name resets the tiers, closes the streams and
                            // aborts the whole load.
                            if(htSections.containsKey(sectionName))
                            {
                                cleanUp();
                                reader.close();
                                fis.close();
                                throw new ETIMException("Duplicate SECTION: " + sectionName);
                            }
                            else
                            {
                                htSections.put(sectionName, section);
                                sectionSaved = false;
                            }
                        }
                    }
                }
                else if (inSection)
                {
                    // Body lines are buffered with CRLF endings and parsed in one pass by
                    // PropertyMap.load when the section closes.
                    bufSectionData.append(line);
                    bufSectionData.append(NEWLINE);
                }
            }
        }
        // Parses the body of the last section, which no later header closed; registering a section
        // sets sectionSaved to false, so this runs whenever any section was opened.
        if (inSection && !sectionSaved)
        {
            section.load(new ByteArrayInputStream(bufSectionData.toString().getBytes()));
        }
        
        // Close failures are logged rather than thrown, so the parsed sections are still returned.
        for (Closeable io : new Closeable[]{reader, fis})
        {
            try
            {
                io.close();
            }
            catch (Exception cex)
            {
                log.error("error while closing streams: ", cex);
            }
        }
        return htSections;
    }
    
    /**
     * Returns null for a blank category, a missing global map or an unknown category; without
     * merging it returns the stored map itself.
     */
    public PropertyMap getGlobalSection(String category, boolean includeGeneralSectionSettings)
    {
        PropertyMap p = null;
        if (Strings.isNullOrWhiteSpace(category))
        {
            return p; 
        }
        else if (null == _htPropertiesGlobal)
        {
            return p;
        }
        else if (null == (p = _htPropertiesGlobal.get(category)))
        {
            return p;
        }
        else if (!includeGeneralSectionSettings)
        {
            return p;
        }
        else
        {
            PropertyMap general = _propertiesGeneral;
            if (null == general)
            {
                return p;
            }
            else
            {
                // The section's own entries overlay the general ones; for example, general
                // TIMEOUT=30 and global TIMEOUT=60 give TIMEOUT=60, and the general SECTIONTYPE is
                // replaced by the global one.
                PropertyMap pmerged = new PropertyMap();
                pmerged.putAll(general);
                pmerged.putAll(p);
                return pmerged;
            }
        }
    }
    
    /**
     * Returns the live category map rather than a copy, so changes made through it affect this
     * object.
     */
    public Map<String, PropertyMap> getGlobalSections()
    {
        return _htPropertiesGlobal;
    }
    
    /**
     * Looks up a local section by id; when merging, it finds the global section through the stored
     * SECTIONCATEGORY and layers general, then global, then local entries, so the local value wins
     * on any shared key.
     */
    public PropertyMap getLocalSection(String identifier, boolean includeGeneralAndGlobalSectionSettings)
    {
        PropertyMap p = null;
        
        if (Strings.isNullOrWhiteSpace(identifier))
        {
            return p; 
        }
        else if (null == _htPropertiesLocal)
        {
            return p;
        }
        else if (null == (p = _htPropertiesLocal.get(identifier)))
        {
            return p;
        }
        else if (!includeGeneralAndGlobalSectionSettings)
        {
            return p;
        }
        else
        {
            String category = p.getString(SECTIONCATEGORY, null);
            if (Strings.isNullOrWhiteSpace(category))
            {
                return p;
            }
            else
            {
                // If the category has no global section, the local map itself is returned
                // unmerged.
                PropertyMap global = getGlobalSection(category, true/*general settings*/);
                if (null == global)
                {
                    return p;
                }
                else
                {
                    PropertyMap pmerged = new PropertyMap();
                    pmerged.putAll(global);
                    pmerged.putAll(p);
                    return pmerged;
                }
            }
        }
    }
    
    protected Map<String, PropertyMap> getLocalSections()
    {
        return _htPropertiesLocal;
    }
    
    /**
     * Returns the local properties based on category
     * 
     * @param category - The category for which local properties are required
     * @return PropertyMap[] - The local properties
     */
    public PropertyMap[] getLocalSectionsForCategory(String category, boolean includeGlobalAndGeneralSettings)
    {
        // Stays the shared empty array when no local map exists.
        PropertyMap[] localProperties = EMPTY_PROPS_ARRAY;
        if (null != _htPropertiesLocal)
        {
            List<PropertyMap> listLocal = new ArrayList<>();
            for (String id : _htPropertiesLocal.keySet())
            {
                PropertyMap p = _htPropertiesLocal.get(id);
                // category.equals needs a non-null category; a local section without
                // SECTIONCATEGORY simply fails to match.
                if (category.equals(p.getString(SECTIONCATEGORY, null)))
                {
                    listLocal.add(p);
                }
            }

            PropertyMap global = null;
            if (includeGlobalAndGeneralSettings)
            {
                // Fetched once and copied under each local section, so local keys override global
                // and general ones.
                global = getGlobalSection(category, true/*generalToo*/);
            }
            // Each element is a new map, so adding or removing keys in the results does not touch
            // the stored sections; elements follow HashMap iteration order.
            localProperties = new PropertyMap[listLocal.size()];
            for (int i = 0; i < listLocal.size(); i++)
            {
                PropertyMap merged = new PropertyMap();
                if (null != global)
                {
                    merged.putAll(global);
                }
                merged.putAll(listLocal.get(i));
                localProperties[i] = merged;
            }
        }
        return localProperties;
    }
    
    /**
     * Loads the data from the properties file.
     * @throws ETIMException 
     */
    public void load(File propertiesFile)
            throws ETIMException
    {
        final String prefix = "load(): ";
        log.trace(prefix + "ENTER");
        
        // Resets the tiers first, so sections from an earlier load do not mix with this file.
        cleanUp();
        Map<String, PropertyMap> htSections = null;
        log.info(prefix + "Attempting to load MultiProperties File. . .");
        try
        {
            log.debug(prefix + "Checking File Location. . .");
            checkLocation(propertiesFile);
            log.info(prefix + "File Location Checked!");
            log.debug(prefix + "Creating Sections. . .");
            htSections = createSections(propertiesFile);
            log.info(prefix + "Sections Created!");
            log.debug(prefix + "Migrating Properties. . .");
            
            log.info(prefix + "Properties Migrated!");
            // A file without a valid header yields null, which leaves empty tiers and skips
            // validation without raising an error.
            if (null == htSections)
            {
                log.warn(prefix + "No sections found");
            }
            else
            {
                log.debug(prefix + "Sorting Sections. . .");
                // Order matters: sortSections fills the tiers that validateRelationships and the
                // subclass validateSettings then read.
                sortSections(htSections);
                log.info(prefix + "Sections Sorted!");
                log.debug(prefix + "Validating Relationships between Sections. . .");
                validateRelationships();
                log.info(prefix + "Relationships Validated!");
                log.debug(prefix + "Validating Loaded Properties. . .");
                validateSettings();
                log.info(prefix + "Loaded Properties Validated!");
            }
        }
        catch (IOException io)
        {
            // Only createSections throws IOException, and it does so before any tier is filled, so
            // the tiers are still the empty ones from the initial reset.
            String msg = "Error reading the properties file " + IOUtils.getCanonicalPath(propertiesFile);
            throw new ETIMException(msg);
        }
        catch (ETIMException mpe)
        {
            final String msg = prefix + "Error Loading MultiProperties File";
            log.error(msg, mpe);
            // Any ETIMException from checking, filing or validating empties all tiers before it is
            // rethrown.
            cleanUp();
            throw mpe;
        }
        log.trace(prefix + "EXIT");
    }
    
    /**
     * Silently ignores a blank or unknown category; the global map must already exist, as it does
     * after load or setGlobalSection.
     */
    public void removeGlobalSection(String category)
    {
        if (Strings.isNullOrWhiteSpace(category))
        {
            return;
        }
        
        if(_htPropertiesGlobal.containsKey(category))
        {
            _htPropertiesGlobal.remove(category);
        }
    }
    
    /**
     * Returns the removed local map, or null for a blank or unknown identifier; like
     * removeGlobalSection, it needs the local map to exist.
     */
    public PropertyMap removeLocalSection(String identifier)
    {
        if (Strings.isNullOrWhiteSpace(identifier))
        {
            return null; 
        }
        
        if(!_htPropertiesLocal.containsKey(identifier))
        {
            return null;
        }
        
        return _htPropertiesLocal.remove(identifier);
    }
    
    /**
     * Installs the caller's map itself as the general tier, not a copy; null is rejected with
     * IllegalArgumentException after logging.
     */
    public void setGeneralSection(PropertyMap generalProperties)
    {
        final String prefix = "setGeneralProperties(): ";
        if (null == generalProperties)
        {
            log.error(prefix + "General Properties cannot be null");
            throw new IllegalArgumentException("General Properties cannot be null.");
        }
        _propertiesGeneral = generalProperties;
        log.debug(prefix + "General Properties Set <" + _propertiesGeneral + ">.");
        log.debug(prefix + "EXIT");
    }
    
    /**
     * Blank categories and null maps are ignored; otherwise the map is copied, stamped GLOBAL with
     * the category, and replaces any existing entry for that category.
     */
    protected void setGlobalSection(String category, PropertyMap globalProperties)
    {
        if (Strings.isNullOrWhiteSpace(category))
        {
            return; 
        }
        else if (null == globalProperties)
        {
            return;
        }
        else if (null == _htPropertiesGlobal)
        {
            _htPropertiesGlobal = new HashMap<>();
        }
        PropertyMap p = prepareGlobalSection(category, globalProperties);
        _htPropertiesGlobal.put(category, p);
    }
    
    /**
     * Stores a stamped copy keyed by identifier alone, so the same identifier under another
     * category replaces the earlier entry.
     */
    public void setLocalSection(String category, String identifier, PropertyMap localProperties)
    {
        if (Strings.isNullOrWhiteSpace(category))
        {
            return; 
        }
        else if (Strings.isNullOrWhiteSpace(identifier))
        {
            return;
        }
        else if (null == localProperties)
        {
            return;
        }
        else if (null == _htPropertiesLocal)
        {
            _htPropertiesLocal = new HashMap<>();
        }
        PropertyMap p = prepareLocalSection(category, identifier, localProperties);
        _htPropertiesLocal.put(identifier, p);
    }
    
    /**
     * Files each parsed section by its SECTIONTYPE value and ignores the header name; sections
     * without SECTIONTYPE are skipped, and unrecognised types fall through untouched.
     */
    private void sortSections(Map<String, PropertyMap> htSections)
            throws ETIMException
    {
        Iterator it = htSections.keySet().iterator();
        while (it.hasNext())
        {
            Object sectionId = it.next();
            PropertyMap section = htSections.get(sectionId);
            if (null == section)
            {
                continue;
            }
            String sectionType = section.getString(SECTIONTYPE, null);
            if (Strings.isNullOrWhiteSpace(sectionType))
            {
                continue;
            }
            else if (sectionType.equalsIgnoreCase(SECTIONTYPE_GENERAL))
            {
                // After cleanUp the general map is empty, so the first GENERAL section passes;
                // once set, it carries SECTIONTYPE, so a second GENERAL section throws.
                if (null != _propertiesGeneral)
                {
                    String sType = _propertiesGeneral.getString(SECTIONTYPE, null);
                    if (!Strings.isNullOrWhiteSpace(sType))
                    {
                        throw new ETIMException("Duplicate GENERAL Section");
                    }
                }
                setGeneralSection(section);
            }
            else if (sectionType.equalsIgnoreCase(SECTIONTYPE_GLOBAL))
            {
                String category = section.getString(SECTIONCATEGORY, null);
                if (Strings.isNullOrWhiteSpace(category))
                {
                    throw new ETIMException("Category not found for Global Section.");
                }
                else if (null != getGlobalSection(category, false))
                {
                    throw new ETIMException("Duplicate Global Settings for Category " + category);
                }
                else
                {
                    setGlobalSection(category, section);
                }
            }
            else if (sectionType.equalsIgnoreCase(SECTIONTYPE_LOCAL))
            {
                String category = section.getString(SECTIONCATEGORY, null);
                if (Strings.isNullOrWhiteSpace(category))
                {
                    throw new ETIMException("Category not found for Local Section.");
                }
                String identifier = null;
                if (Strings.isNullOrWhiteSpace(identifier = section.getString(SECTIONID, null)))
                {
                    throw new ETIMException("SECTIONID not found for Local Section.");
                }
                else if (null != getLocalSection(identifier, false))
                {
                    throw new ETIMException("Duplicate Properties found for local Section with ID " + identifier);
                }
                else
                {
                    setLocalSection(category, identifier, section);
                }
            }
        }
    }
    
    /**
     * Stores the data in the properties file in categorized manner.
     * @throws IOException 
     */
    public String store(File propertiesFile, boolean allowNoLocal)
        throws IOException
    {
        final String prefix = "storeProperties(): ";
        log.trace(prefix + "ENTER");
        
        StringBuilder writer = new StringBuilder();
        
        log.debug(prefix + "Writing file comments. . .");
        // The %s in the header receives the current date and time.
        writer.append(String.format(PROPERTIES_FILE_WARN_MSG, (new Date()).toString()));
        
        String nvps = null;
        final String FEATURE_VERSION = "ETIM_VERSION";
        // ETIM_VERSION is removed from the live general map, so it is neither written nor kept in
        // memory afterwards.
        _propertiesGeneral.remove(FEATURE_VERSION);
        
        log.debug(prefix + "Storing General Section. . .");
        nvps = convertPropertiesToNVP(_propertiesGeneral);
        writer.append("[").append(GENERAL).append("]").append(NEWLINE);
        writer.append(nvps);
        writer.append(NEWLINE);
        writer.append(NEWLINE);
        
        // Global sections are written in HashMap order, each followed by its own local sections; a
        // global section without a category is skipped.
        for (PropertyMap p : _htPropertiesGlobal.values())
        {
            String category = p.getString(SECTIONCATEGORY, null);
            if (null == category)
            {
                log.warn(prefix + "Null Global Category. Skip and move to next category.");
                continue;
            }
            
            // Local sections are fetched unmerged, so only their own keys are written, including
            // the stamped SECTIONTYPE, category and id.
            PropertyMap[] localProperties = getLocalSectionsForCategory(category, false/*doNotIncludeGlobalAndGeneralSections*/);
            // Unless allowNoLocal is set, a category without local sections is left out of the
            // file, global settings included.
            if (!allowNoLocal && (null == localProperties || 0 == localProperties.length))
            {
                log.debug("There are no local properties");
                continue;
            }
            
            nvps = convertPropertiesToNVP(p);
            String categorySectionType = p.getString(SECTIONTYPE, null);
            // For example, category PAY with SECTIONTYPE GLOBAL is written as [PAYGLOBAL]; load
            // files sections by their SECTIONTYPE entry rather than this header, so the header
            // only has to be unique.
            String LHS = "[" + category + categorySectionType + "]";
            log.debug(prefix + "Storing " + LHS + " Properties..." );
            writer.append(LHS).append(NEWLINE);
            writer.append(nvps);
            writer.append(NEWLINE);
            writer.append(NEWLINE);
            
            for (PropertyMap local : localProperties)
            { 
                nvps = convertPropertiesToNVP(local);
                String sectionID = local.getString(SECTIONID, null);
                LHS = "[" + sectionID + "]";
                log.debug(prefix + "Storing " + LHS + " Properties...");
                writer.append(LHS).append(NEWLINE);
                writer.append(nvps);
                writer.append(NEWLINE);
                writer.append(NEWLINE);
            }
        }
        // The whole text is built first and then written in one go, replacing any existing file
        // content.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(propertiesFile));
        out.write(writer.toString().getBytes());
        out.flush();
        out.close();
        log.debug(prefix + "Stored Properties:");
        log.debug(writer.toString());
        
        log.trace(prefix + "EXIT");
        // Returns the exact text written to the file.
        return writer.toString();
    }
    
    /**
     * Requires every local section to carry a category that has a GLOBAL section; it runs after
     * sortSections and relies on the local map that cleanUp created.
     */
    private void validateRelationships()
        throws ETIMException
    {
        for (PropertyMap local : getLocalSections().values())
        {
            String category = local.getString(SECTIONCATEGORY, null);
            if (null == category)
            {
                throw new ETIMException("LOCAL Section missing Category.");
            }
            if (null == getGlobalSection(category, false))
            {
                throw new ETIMException("No GLOBAL Settings found for Category " + category);
            }
        }
    }
    
    /**
     * Subclass hook run last in load, after the tiers are filled and related; throwing
     * ETIMException empties the tiers and fails the load.
     */
    protected abstract void validateSettings() throws ETIMException;
}
