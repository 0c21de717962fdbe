package com.solralio.etim.shared;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyMap extends DataMap<Object> implements Cloneable
{
    private final static Logger log = LoggerFactory.getLogger(PropertyMap.class);
   
    
    /**
     * Returns null for null input or when cloning fails; the failure is only logged.
     */
    public static PropertyMap copy(PropertyMap map)
    {
        PropertyMap copy = null;
        if (null != map)
        {
            try
            {
                copy = (PropertyMap)map.clone();
            }
            catch (CloneNotSupportedException cns)
            {
                log.error("error cloning PropertyMap: ", cns);
            }
        }
        return copy;
    }
    
    
    /**
     * Staged by setNewProperties and applied by applyNewProperties. It stays set after applying,
     * so a repeat apply reloads it.
     */
    private Map<?,?> mapNew;
    
    /**
     * Creates an empty map
     */
    public PropertyMap()
    {
        super(log);
    }
    
    /**
     * Constructor for the map
     * @param map - the initial contents of the map
     */
    public PropertyMap(Map<Object, Object> map)
    {
        this();
        this.putProperties(map);
    }
    
    /**
     * Constructor for the map
     * @param map - the initial contents of the map
     */
    public PropertyMap(PropertyMap map)
    {
        this();
        if (null != map)
        {
            this.putAll(map);
        }
    }
    
    /**
     * Commit the new property mappings
     */
    public final void applyNewProperties()
    {
        // Clearing first drops keys that are absent from the staged map.
        if (null != mapNew)
        {
            this.clear();
            this.putProperties(mapNew);
        }
    }
    
    /**
     * Load the properties contained in the file into the map
     * @param file - the file to read
     * @throws IOException - if anything goes wrong
     */
    public final void load(File file) throws IOException
    {
        // A missing file is created empty, so loading a nonexistent path yields an empty map
        // instead of an exception.
        if (!file.exists()) file.createNewFile();
        final FileInputStream in = new FileInputStream(file);
        this.load(in);
        in.close();
    }
    
    /**
     * Load the properties contained in the stream into the map
     * @param in - the stream to read
     * @throws IOException - if anything goes wrong
     */
    public final void load(InputStream in) throws IOException
    {
        synchronized (this)
        {
            // Load replaces the contents rather than merging. Lines are not trimmed before the '#'
            // check, so "  #a=1" is read as key "#a".
            this.clear();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            while (line != null)
            {
                if (!line.isEmpty() && '#' != line.charAt(0))
                {
                    if (line.contains("="))
                    {
                        // The split limit of 2 keeps later '=' in the value: "a=b=c" gives key "a"
                        // and value "b=c".
                        final String[] splits = line.split("=", 2);
                        final String key = splits[0].trim();
                        final String val = splits[1].trim();

                        this.putString(key, val);
                    }
                }

                line = reader.readLine();
            }
            
            log.trace("loaded properties: {}", this);
        }
    }
    
    @Override
    public void putString(String key, String value)
    {
        super.put(key, value);
    }
    
    @Override
    public void addString(String key, String value)
    {
        super.add(key, value);
    }
    
    /**
     * Set the new property mapping to be committed later
     * @param mapNew - the new mapping
     */
    public final void setNewProperties(Map<?,?> mapNew)
    {
        // Staging is skipped when the map equals the current contents, which leaves any earlier
        // staged map in place.
        if (null != mapNew && !this.equals(mapNew))
        {
            this.mapNew = mapNew; 
        }
    }
    
    /**
     * Store map contents in the given file
     * @param file - the destination file
     * @throws IOException - if anything goes wrong
     */
    public final void store(File file) throws IOException
    {
        this.store(file, null);
    }
    
    /**
     * Store map contents in the given file, with an optional comment
     * header at the beginning of the file
     * @param file - the destination file
     * @param header - the comment or null to omit
     * @throws IOException - if anything goes wrong
     */
    public final void store(File file, String header) throws IOException
    {
        // Uses the platform line separator, unlike IniMap's fixed CRLF. Missing values are written
        // as empty.
        final String LS = System.getProperty("line.separator");
        final StringBuilder sb = new StringBuilder(null==header? "" : "#" + header + LS);
        
        for (String key : this.sortedKeyList())
        {
            sb.append(key);
            sb.append('=');
            sb.append(this.getString(key, ""));
            sb.append(LS);
        }
        final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        out.write(sb.toString().getBytes());
        out.close();
    }
    
    @Override
    public final String toString()
    {
        // Masks restricted values by default, so logging a map, as load does at trace level, does
        // not print them in clear.
        return this.toString(true);
    }
    
    public final String toString(boolean filtered)
    {
        if (this.isEmpty())
        {
            return "(empty)";
        }
        else
        {
            final StringBuilder sb = new StringBuilder(this.size() * 75);
            sb.append("\r\n---------------------------");
            for (String key : this.sortedKeyList())
            {
                sb.append("\r\n");
            
                final String value = this.getString(key, "<empty>");
                final String upperKey = key.toUpperCase();
            
                sb.append(key);
                sb.append(": ");
                if (filtered)
                {
                    // Shows the first character and the last four: "1234567890123456" becomes
                    // "1***********3456". Values of five characters or fewer show in full.
                    if ("ACCT_NUM".equals(upperKey))
                    {
                        /* show the first character and the last four, mask the rest */
                        for (int i = 0; i < value.length(); ++i)
                        {
                            if (0 == i || value.length() - i < 5)
                            {
                                sb.append(value.charAt(i));
                            }
                            else
                            {
                                sb.append('*');
                            }

                        }
                    }
                    else if (ETIMConstants.RESTRICTED_FIELDS.contains(upperKey))
                    {
                        // Only values up to four characters show their exact length; longer ones
                        // collapse to one of two fixed masks.
                        int len = value.length();
                        if (5 > len)
                        {
                            for (int i = 0; i < len; ++i)
                            {
                                sb.append('*');
                            }
                        }
                        else if (10 > len)
                        {
                            sb.append("[********]");
                        }
                        else
                        {
                            sb.append("[**********************]");
                        }
                    } 
                    else
                    {
                        sb.append(value);
                    }
                }
                else
                {
                    sb.append(value);
                }
            }
            sb.append("\r\n---------------------------");
            return sb.toString();
        }
    }
}
