/*
 * Single shared device configuration built on IniMap, with global sections per device type and
 * local sections per device keyed by DEVICEID. DeviceManager loads it from a file, reads the local
 * sections of each category to build devices, registers new global and local sections when an
 * unpooled device first appears, and stores it back to the file recorded by the most recent
 * load(). The string constants are setting keys shared by devices and the manager, several with
 * default, minimum and maximum values. validateSettings() rejects any local section that has no
 * DEVICEID.
 */
package com.solralio.etim.devices;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.IniMap;
import com.solralio.etim.shared.PropertyMap;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceSettings extends IniMap
{
    private static final Logger log = LoggerFactory.getLogger(DeviceSettings.class);
    /**
     * The constructor is private, so this is the only instance.
     */
    private static DeviceSettings sharedInstance = new DeviceSettings();
    public static final String DEFAULT_FILE_NAME = "./props/device.properties";

    public static final String DEVICE = "DEVICE";
    public static final String DEVICEID = "DEVICEID";
    public static final String DEVICEIP = "DEVICEIP";
    public static final String DEVICEPORT = "DEVICEPORT";
    public static final String DEVICETYPE = "DEVICETYPE";

    public static final String SIGNATURE_CAPABLE = "SIGNATURE_CAPABLE";
    public static final boolean SIGNATURE_CAPABLE_DEFAULT = false;

    public static final String CARD_SWIPE_CAPABLE = "CARD_SWIPE_CAPABLE";
    public static final boolean CARD_SWIPE_CAPABLE_DEFAULT = true;

    public static final String DEVICE_CLASS = "DEVICE_CLASS";
    public static final String SETTINGS_PANEL = "SETTINGS_PANEL";

    public static final String IMAGE_ICON = "IMAGE_ICON";

    public static final String SSL = "SSL";
    public static final String SSL_ON = "ON";
    public static final String SSL_OFF = "OFF";
    public static final String DEFAULT_USESSL = SSL_OFF;

    public static final String RESULT_SHOW_TIMEOUT = "RESULT_SHOW_TIMEOUT";
    /**
     * The default timeout equals the minimum of the 2 to 10 range; this class stores the limits
     * but never clamps a value to them.
     */
    public static final int RESULT_SHOW_TIMEOUT_DEFAULT = 2;
    public static final int RESULT_SHOW_TIMEOUT_MIN = 2;
    public static final int RESULT_SHOW_TIMEOUT_MAX = 10;

    public static final String MAXBADSWIPECOUNT = "MAXBADSWIPECOUNT";
    public static final String CASHBACK_TRANSACTION = "CASHBACK_TRANSACTION";
    /**
     * The default bad swipe count of 3 falls inside the 1 to 5 range.
     */
    public static final int MAXBADSWIPECOUNT_DEFAULT = 3;
    public static final int MAXBADSWIPECOUNT_MIN = 1;
    public static final int MAXBADSWIPECOUNT_MAX = 5;
    public static final String AUTO = "AUTO";

    public static final String VSP_ENABLED = "VSP_ENABLED";
    public static final boolean VSP_ENABLED_DEFAULT = false;

    public static final String PAYMENT_TYPES = "PAYMENT_TYPES";
    /**
     * The default is a comma-separated list with CREDIT as its first entry and three empty entries
     * after it.
     */
    public static final String PAYMENT_TYPES_DEFAULT = "CREDIT,,,";
    public static final String AGREEMENT_TITLE = "AGREEMENT_TITLE";
    public static final String AGREEMENT_TITLE_DEFAULT = "Agreement";
    public static final String AGREEMENT_TEXT_DEFAULT = "I hereby agree to pay the amount in full.";
    /**
     * The key stored in the file is AGREEMENT_CLAUSE, even though the constant is AGREEMENT_TEXT.
     */
    public static final String AGREEMENT_TEXT = "AGREEMENT_CLAUSE";

    public static final String LEGACY_PASSTHRU = "LEGACY_PASSTHRU";
    public static final String FETCH_RESPONSE = "FETCH_RESPONSE";
    public static final String DEVICE_REQUEST_HEX = "DEVICE_REQUEST_HEX";
    public static final String DEVICE_RESPONSE_HEX = "DEVICE_RESPONSE_HEX";
    public static final String DEVICE_REQUEST = "DEVICE_REQUEST";
    public static final String DEVICE_RESPONSE = "DEVICE_RESPONSE";
    public static final String HAS_RESPONSE = "HAS_RESPONSE";
    public static final boolean HAS_RESPONSE_DEFAULT = true;
    public static final String BLOCK = "BLOCK";
    public static final boolean BLOCK_DEFAULT = true;
    public static final String BLOCK_TIMEOUT = "BLOCK_TIMEOUT";
    public static final int BLOCK_TIMEOUT_MIN = 30;
    public static final int BLOCK_TIMEOUT_MAX = 180;
    /**
     * The default block timeout equals the maximum of the 30 to 180 range.
     */
    public static final int BLOCK_TIMEOUT_DEFAULT = 180;

    /**
     * Set only after super.load() returns normally, so a failed load keeps the previous file;
     * DeviceManager saves to it.
     */
    private File lastLoadedFile;

    public static DeviceSettings sharedInstance()
    {
        return sharedInstance;
    }

    private DeviceSettings()
    {
        super(log);
    }

    public int getDeviceCount()
    {
        Map<String, PropertyMap> localSections = getLocalSections();
        // A null local section map counts as zero devices.
        return null == localSections ? 0 : localSections.size();
    }

    public File getLoadedFile() { return lastLoadedFile; }

    @Override
    public Map<String, PropertyMap> getLocalSections()
    {
        return super.getLocalSections();
    }

    public PropertyMap getTerminalGlobalProperties(String deviceType)
    {
        // Never returns null; a device type without a global section gets a new empty map that is
        // not stored.
        PropertyMap globals = getGlobalSection(deviceType, false);
        if(null == globals) globals = new PropertyMap();
        return globals;
    }

    public boolean hasLocalProperties(String deviceType)
    {
        return null != getLocalSection(deviceType, false);
    }

    @Override
    public void load(File file) throws ETIMException
    {
        super.load(file);
        lastLoadedFile = file;
    }

    /**
     * Keeps the first maxDevices local sections in the map's iteration order and removes each
     * later one by its SECTIONID. For example, maxDevices 2 with 5 sections removes 3, and
     * maxDevices 0 removes them all. The post-increment compares the count before adding one.
     */
    public void removeDevices(int maxDevices)
    {
        int deviceCount = 0;
        for(PropertyMap section: getLocalSections().values())
        {
            if(deviceCount++ < maxDevices) continue;
            removeLocalSection(section.getString("SECTIONID", null));
        }
    }

    public void setTerminalGlobalProperties(String category, PropertyMap source)
    {
        // A null source is ignored and leaves any existing section as it was.
        if(null != source) setGlobalSection(category, source);
    }

    public void setTerminalLocalProperties(String category, PropertyMap source)
    {
        // The local section is keyed by the DEVICEID found in source.
        if(null != source) setLocalSection(category, source.getString(DEVICEID, null), source);
    }

    @Override
    protected void validateSettings() throws ETIMException
    {
        // Throws on the first local section that has no DEVICEID and does not check the rest.
        Collection<PropertyMap> localSections = getLocalSections().values();
        for(PropertyMap section: localSections)
        {
            String deviceID = section.getString(DEVICEID, null);
            if(null == deviceID)
            {
                throw new ETIMException(DEVICEID + " Missing");
            }
        }
    }
}
