/*
 * Abstract Device that keeps the device's settings map and reads the device ID from its DEVICEID
 * entry; subclasses supply the busy state, connecting, disconnecting and actions.
 */
package com.solralio.etim.devices;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;

public abstract class BaseDevice implements Device
{
    protected PropertyMap settings;

    @Override
    public String getID()
    {
        // Gives an empty string rather than null when no settings map has been set.
        return null != settings ? settings.getString(DeviceSettings.DEVICEID, "") : "";
    }

    @Override
    public PropertyMap getSettings() { return settings; }

    @Override
    public void setSettings(PropertyMap value)
    {
        // A null argument is replaced by a new empty map.
        settings = null != value ? value : new PropertyMap();
    }

    @Override
    public abstract boolean isBusy();

    @Override
    public abstract void connect() throws ETIMException;

    @Override
    public abstract void disconnect() throws ETIMException;

    @Override
    public abstract void performAction(PropertyMap parameters, DeviceAction... actions) throws ETIMException;
}
