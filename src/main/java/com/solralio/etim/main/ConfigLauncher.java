/*
 * Starts the configuration window as a desktop program: log4j is set up from log4j.properties in
 * the working directory, the platform look and feel is applied, and the frame is built and shown
 * on the Swing event thread.
 */
package com.solralio.etim.main;

import com.solralio.etim.configuration.ConfigJFrame;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLauncher {

    private static final Logger log = LoggerFactory.getLogger(ConfigLauncher.class);

    public static void main(String[] args) {
        PropertyConfigurator.configure("log4j.properties");
        try {
           UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.error("", e); 
        }
        // Any Throwable while building the frame ends the process with status 1.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    new ConfigJFrame().setVisible(true);
                } catch (Throwable e) {
                    log.error("error: ", e);
                    System.exit(1);
                }
            }
        });
    }
}
