/*
 * Holds one process-wide property map reached through sharedInstance(), along with a default
 * properties file path constant.
 */
package com.solralio.etim.devices;

import com.solralio.etim.shared.PropertyMap;

public final class DeviceResultSettings extends PropertyMap
{
    private static DeviceResultSettings instance = new DeviceResultSettings();
    public static final String DEFAULT_FILE_NAME = "./props/resultxlate.properties";


    public static DeviceResultSettings sharedInstance()
    {
        return instance;
    }

}
