/*
 * Service-loaded hook that DeviceManager notifies when a device is released, accepted back, or
 * shut down.
 */
package com.solralio.etim.devices;

import java.util.Map;

public interface DeviceMediaManager
{
    boolean initialize();
    void release(String deviceID);
    void accept(String deviceID, Map<String, Object> settings);
    boolean isShutdown();
    int shutdown();
}
