/*
 * Boots the eTIM server, either as a servlet context listener or from main with a null event.
 * Startup logs JVM details, turns off the commons digester log4j logger, then loads settings from
 * the ./props directory in a fixed order: device types, five Subsystem singletons, the card table,
 * result translation settings and XlateManager. Each caught failure is logged and ends the JVM
 * with status 1. Context shutdown does nothing here.
 */
package com.solralio.etim.main;

import com.solralio.commons.IOUtils;
import com.solralio.etim.bin.BinManager;
import com.solralio.etim.devices.DeviceManager;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.payment.AccountManager;
import com.solralio.etim.payment.PaymentManager;
import com.solralio.etim.payment.ResultSettings;
import com.solralio.etim.receipt.ReceiptManager;
import com.solralio.etim.server.ServerManager;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.ETIMManifest;
import com.solralio.etim.shared.Subsystem;
import com.solralio.etim.translator.XlateManager;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ETIMLauncher implements ServletContextListener {

    private static Logger log = LoggerFactory.getLogger(ETIMLauncher.class);

    /**
     * Set by initializeSubsystems and read by initialize to resolve each subsystem file, so
     * initialize must only run after it is set.
     */
    private File propertyDirectory;

    /**
     * Starts the eTIM Server outside of a servlet container.
     */
    public static void main(String[] args) {
        // contextInitialized never reads its event, so passing null works here.
        new ETIMLauncher().contextInitialized(null);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        log.info("Launching eTIM Server");

        printSystemInformation();

        // Turns off all log4j output from the digester package, whatever the log4j configuration
        // sets for it.
        org.apache.log4j.Logger apacheLogger = org.apache.log4j.Logger.getLogger("org.apache.commons.digester");
        if (null != apacheLogger) {
            apacheLogger.setLevel(Level.OFF);
        }

        initializeSubsystems();
       
        log.info("ETIM SERVER READY!");

    }

    /**
     * Initialize all of the ETIM Sub Systems.
     */
    private void initializeSubsystems() {

        // Resolves to ./props under the working directory; the directory is only checked here,
        // never created.
        this.propertyDirectory = new File(".", File.separator + "props");
        if (!propertyDirectory.isDirectory()) {
            log.error("Props directory does not exit and could not be created. Exiting Launcher.");
            System.exit(1);
        }

        try {
            // Uses its own path string rather than propertyDirectory; a load failure exits with
            // status 1.
            DeviceTypeSettings.sharedInstance().load(new File("./props/devicetype.properties"));
        } catch (ETIMException e) {
            log.error("error occurred: {}", e.getMessage());
            System.exit(1);
        }

        // Each call resolves the name inside propertyDirectory, passes the canonical path to the
        // singleton and exits on failure, so no later subsystem starts after an earlier one fails.
        initialize("receipt.properties", ReceiptManager.sharedInstance());
        initialize("paymentprocessor.properties", PaymentManager.sharedInstance());
        initialize("clientid.properties", AccountManager.sharedInstance());
        initialize("device.properties", DeviceManager.sharedInstance());
        initialize("etim.properties", ServerManager.sharedInstance());

        log.info("Initializing ETIMBinManager");
        // The path is built by string concatenation: ./props plus the separator gives
        // ./props/CardTable.xml on a slash-separated system. No exception is caught around this
        // call.
        BinManager.load(propertyDirectory + System.getProperty("file.separator") + "CardTable.xml");

        log.info("Initializing ResultXSettings");
        try {
            ResultSettings.sharedInstance().load(
                    new File("./props/resultxlate.properties"));
        } catch (IOException e) {
            log.error("failed initialization: ResultXSettings", e);
            System.exit(1);
        }

        log.info("Initializing XlateManager");
        try {
            XlateManager.load();
        } catch (IOException e) {
            log.error("failed initialization: XlateManager", e);
            System.exit(1);
        }
    }

    /**
     * Writes to the log file in INFO level with useful system information.
     */
    private static void printSystemInformation() {

        // The positional %1$s to %7$s markers take the seven values in order; any unset system
        // property prints as Unknown.
        log.info(String.format("System Information: %n"
                + "----------------------------------------------------------------------%n"
                + "eTIM Server Version    = %1$s%n"
                + "java.version           = %2$s%n"
                + "os.name                = %3$s%n"
                + "java.home              = %4$s%n"
                + "java.class.path        = %5$s%n"
                + "user.home              = %6$s%n"
                + "user.dir               = %7$s%n"
                + "----------------------------------------------------------------------",
                ETIMManifest.VERSION,
                System.getProperty("java.version", "Unknown"),
                System.getProperty("os.name", "Unknown"),
                System.getProperty("java.home", "Unknown"),
                System.getProperty("java.class.path", "Unknown"),
                System.getProperty("user.home", "Unknown"),
                System.getProperty("user.dir", "Unknown")));
    }

    /**
     * Requires propertyDirectory to be set. A missing or non-regular file is raised as
     * ETIMException, so it takes the same log-and-exit path as a failed subsystem.initialize; only
     * ETIMException is caught here.
     */
    private void initialize(String fileName, Subsystem subsystem) {
        try {
            File file = new File(propertyDirectory, fileName);

            if (!file.isFile()) {
                throw new ETIMException(String.format("Required file not found: %s", fileName));
            }

            subsystem.initialize(IOUtils.getCanonicalPath(file));

            log.debug("initialized: {}", subsystem.getClass().getSimpleName());
        } catch (ETIMException e) {
            log.error("failed initialization: {}: {}", subsystem.getClass().getSimpleName(), e.getMessage());
            System.exit(1);
        }
    }
}
