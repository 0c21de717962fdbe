/*
 * Checks that DeviceManager.shutdown waits for a media manager that is put into a static field by
 * reflection. It should return once that manager reports itself shut down, and not long after.
 */
package com.solralio.etim.devices;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/**
 * DeviceManager's shutdown with a device media manager (none ships; one is found on the classpath).
 */
public class DeviceManagerTest {

    @Test
    public void shutdownWaitsWhileTheMediaManagerIsWorkingAndNoLonger() throws Exception {
        // isShutdown turns true one second from here. The assertion then needs shutdown to return
        // no earlier than that and less than five seconds later.
        final long done = System.currentTimeMillis() + 1000;
        Field mediaManager = DeviceManager.class.getDeclaredField("deviceMediaManager");
        mediaManager.setAccessible(true);
        mediaManager.set(null, new DeviceMediaManager() {
            public boolean initialize() {
                return true;
            }

            public void release(String deviceID) {
            }

            public void accept(String deviceID, Map<String, Object> settings) {
            }

            public boolean isShutdown() {
                return System.currentTimeMillis() >= done;
            }

            public int shutdown() {
                return 20000;
            }
        });
        try {
            DeviceManager.shutdown();
            long late = System.currentTimeMillis() - done;
            assertTrue("finished " + late + " ms after the media manager", 0 <= late && late < 5000);
        } finally {
            // Clears the static field again, so later tests see no media manager even if the
            // assertion failed.
            mediaManager.set(null, null);
        }
    }
}
