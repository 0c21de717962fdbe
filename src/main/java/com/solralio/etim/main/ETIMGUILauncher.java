package com.solralio.etim.main;

import com.solralio.commons.GUIUtils;
import com.solralio.etim.server.gui.ServerMonitorJFrame;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETIMGUILauncher {

    private static Logger log = LoggerFactory.getLogger(ETIMGUILauncher.class);

    /**
     * Main entry point for eTim GUI Server Monitoring GUI.
     * @param args Empty or Null Array of String Objects
     */
    public static void main(String[] args) {

        // System fonts are applied only with the Windows look and feel. Elsewhere Plastic XP is
        // tried, and if it cannot be loaded, a warning is logged and the default look and feel
        // stays.
        if (UIManager.getSystemLookAndFeelClassName().equalsIgnoreCase("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
            GUIUtils.setSystemLAFWithFonts();
        } else {
            try {
                UIManager.setLookAndFeel("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
        new ServerMonitorJFrame().setVisible(true);
    }
}
