/*
 * Starts the diagnostic window with the same steps as the configuration launcher: log4j setup from
 * the working directory, the platform look and feel, then the frame on the Swing event thread.
 */
package com.solralio.etim.main;

import com.solralio.etim.diagnostic.DiagnosticJFrame;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticLauncher {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticLauncher.class);

    public static void main(String[] args) {
        PropertyConfigurator.configure("log4j.properties");

        // A failed look-and-feel change is only logged, and startup carries on.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.error("", e);
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Any Throwable while building the frame exits with status 1.
                try {
                    new DiagnosticJFrame().setVisible(true);
                } catch (Throwable e) {
                    log.error("error reading testsuite.xml: ", e);
                    System.exit(1);
                }
            }
        });
    }
}
