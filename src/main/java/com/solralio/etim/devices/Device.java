/*
 * Contract for every pooled device: a settings map, a busy flag, connect and disconnect, and
 * running one or more actions with a shared parameter map.
 */
package com.solralio.etim.devices;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;

public interface Device
{
    public String getID();

    public PropertyMap getSettings();

    public void setSettings(PropertyMap settings);

    public boolean isBusy();

    public void connect() throws ETIMException;

    public void disconnect() throws ETIMException;

    public void performAction(PropertyMap parameters, DeviceAction... actions) throws ETIMException;
}
