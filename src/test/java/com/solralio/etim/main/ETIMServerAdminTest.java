/*
 * Runs ETIMServerAdmin's main and checks the signal folder: lowercase "logdebug" leaves a file
 * named LOGDEBUG, while "REBOOT" leaves no file. Any old LOGDEBUG file is deleted first.
 */
package com.solralio.etim.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ETIMServerAdminTest {

    @Test
    public void dropsTheSignalFileForItsCommand() {
        File signalDir = new File("signal");
        signalDir.mkdirs();
        File signal = new File(signalDir, "LOGDEBUG");
        signal.delete();

        ETIMServerAdmin.main(new String[] { "logdebug" });
        assertTrue(signal.isFile());
        signal.delete();

        ETIMServerAdmin.main(new String[] { "REBOOT" });
        assertFalse(new File(signalDir, "REBOOT").exists());
    }
}
