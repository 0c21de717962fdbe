package com.solralio.etim.main;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.etim.installer.panels.WizardPanelsFactory;

public class InstallerLauncher {

    /**
     * Starts the eTIM Setup wizard; run it in the folder that holds etim_installer.zip.
     * @param args Empty or Null Array of String Objects
     */
    public static void main(String[] args) {
        WizardFrame wizardFrame = new WizardFrame("eTIM Setup");
        WizardPanelsFactory.setWizardFrame(wizardFrame);
        wizardFrame.showPanel(WizardPanelsFactory.sharedInstance().getNewOrUpgradePanel());
        wizardFrame.setVisible(true);
    }
}
