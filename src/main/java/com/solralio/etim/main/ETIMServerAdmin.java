/*
 * Sends commands to a running eTIM server by creating an empty file named after the command in
 * ./signal under the working directory. main picks the command from the first argument, and
 * createSignal creates the file; nothing else here talks to the server.
 */
package com.solralio.etim.main;

import com.solralio.etim.common.Throwables;
import com.solralio.etim.shared.ETIMManifest;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETIMServerAdmin {
    
    private static final Logger log = LoggerFactory.getLogger(ETIMServerAdmin.class);

    /**
     * Makes up to five tries. A true createNewFile means the file was just created and ends the
     * method. If the file already exists, the loop waits one second and tries again, so it gives
     * up silently after about five seconds. An IOException is logged and retried at once, without
     * the wait.
     */
    private static void createSignal(String signalType) {
        File signalDir = new File("./signal");

        if (!signalDir.exists()) {
            System.out.format("Signal Dir <%s> does not exist.%n", signalDir.getAbsolutePath());
            return;
        }

        File file = new File(signalDir, signalType);

        int attempts = 0;
        while (attempts < 5) {
            try {
                if (file.createNewFile()) {
                    return;
                }
                Thread.sleep(1000);
            } catch (IOException e) {
                log.error(Throwables.printStackTrace(e));
            } catch (InterruptedException e) {
                // do nothing
            }

            ++attempts;
        }
    }

    public static void main(String[] args) {

        if (0 == args.length) {
            System.err.println("No Agrument Recieved.");
        } else {
            System.err.print("Received Argument <" + args[0] + ">");
        }

        // With no argument, only the usage text is printed.
        if (0 == args.length) {
            printUsage();
        } else if (-1 != (args[0].trim().toUpperCase().indexOf("SHUTDOWN"))) {
            createSignal("SHUTDOWN");
        } else if (-1 != (args[0].trim().toUpperCase().indexOf("LOGDEBUG"))) {
            createSignal("LOGDEBUG");
        } else if (-1 != (args[0].trim().toUpperCase().indexOf("LOGINFO"))) {
            createSignal("LOGINFO");
        } else if (-1 != (args[0].trim().toUpperCase().indexOf("LOGWARN"))) {
            createSignal("LOGWARN");
        } else if (-1 != (args[0].trim().toUpperCase().indexOf("LOGERROR"))) {
            createSignal("LOGERROR");
        } else if (-1 != (args[0].trim().toUpperCase().indexOf("LOGFATAL"))) {
            createSignal("LOGFATAL");
        } else if (-1 != (args[0].trim().toUpperCase().indexOf("HELP"))) {
            printUsage();
        } else {
            System.err.println("Invalid Command. See Usage.");
            printUsage();
        }
    }

    private static void printUsage() {
        System.out.println(String.format("%n%n%neTIM Server Admin Program. Version %s%n"
                + "Options: SHUTDOWN    - Initiates eTIM Server Shutdown.%n"
                + "         LOGDEBUG    - Sets Server Logging Level to DEBUG%n"
                + "         LOGINFO     - Sets Server Logging Level to INFO %n"
                + "         LOGWARN     - Sets Server Logging Level to WARN %n"
                + "         LOGERROR    - Sets Server Logging Level to ERROR%n"
                + "         LOGFATAL    - Sets Server Logging Level to FATAL%n"
                + "         HELP        - Prints Usage%n", ETIMManifest.VERSION));
    }

}
