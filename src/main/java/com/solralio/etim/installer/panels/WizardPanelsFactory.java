/*
 * Holds one lazily created instance of each wizard panel, so that panels can look up their
 * neighbours and set the Back and Next links between them. The wizard frame lives in a static
 * field that must be set through setWizardFrame before the first sharedInstance call. Each panel
 * is built with the frame held at the moment it is first requested, and the same instance is
 * reused afterwards.
 */
package com.solralio.etim.installer.panels;

import com.solralio.commons.wizard.WizardFrame;

public class WizardPanelsFactory 
{
	private static WizardPanelsFactory _wizardPanelsFactory;
	private static WizardFrame _wizardFrame;

	private NewOrUpgradePanel _newOrUpgradePanel;
	private SelectOSPanel _selectOSPanel;
	private ChooseInstallLocationPanel _chooseInstallLocationPanel;
	private JRELocationPanel _jreLocationPanel;
	private UpgradeLocationPanel _upgradeLocationPanel;
	private ConfirmInstallPanel _confirmInstallPanel;
	private InstallPanel _installPanel;
	private MappedDrivePanel _mappedDrivePanel;

	private WizardPanelsFactory()
	{
		// When the frame is missing, the constructor throws before the singleton field is
		// assigned, so that field stays null and a later call made after setWizardFrame can still
		// create the factory.
		if (null == _wizardFrame)
		{
			throw new RuntimeException("WizardFrame not initialized. Use setWizardFrame() method to set it.");
		}
	}

	public static void setWizardFrame(WizardFrame wizardFrame)
	{
		_wizardFrame = wizardFrame;
	}

	public static WizardPanelsFactory sharedInstance()
	{
		if (null == _wizardPanelsFactory)
			_wizardPanelsFactory = new WizardPanelsFactory();

		return _wizardPanelsFactory;
	}

	/**
	 * The first call builds the panel under a fixed ID, and its constructor runs initPanel; later
	 * calls return that same object.
	 */
	public NewOrUpgradePanel getNewOrUpgradePanel() 
	{
		if (null == _newOrUpgradePanel)
			_newOrUpgradePanel = new NewOrUpgradePanel("NEW_OR_UPGRADE", _wizardFrame);
		
		return _newOrUpgradePanel;
	}

	public SelectOSPanel getSelectOSPanel()
	{
		if (null == _selectOSPanel)
			_selectOSPanel = new SelectOSPanel("SELECT_OS", _wizardFrame);

		return _selectOSPanel;
	}

	public ChooseInstallLocationPanel getChooseInstallLocationPanel() 
	{
		if (null == _chooseInstallLocationPanel)
			_chooseInstallLocationPanel = new ChooseInstallLocationPanel("CHOOSE_INSTALL_LOCATION", _wizardFrame);

		return _chooseInstallLocationPanel;
	}
	
	public JRELocationPanel getJRELocationPanel()
	{
		if (null == _jreLocationPanel)
			_jreLocationPanel = new JRELocationPanel("JRE_LOCATION", _wizardFrame);
		
		return _jreLocationPanel;
	}

	public UpgradeLocationPanel getUpgradeLocationPanel() 
	{
		if (null == _upgradeLocationPanel)
			_upgradeLocationPanel = new UpgradeLocationPanel("UPGRADE_LOCATION", _wizardFrame);

		return _upgradeLocationPanel;
	}

	public ConfirmInstallPanel getConfirmInstallPanel()
	{
		if (null == _confirmInstallPanel)
			_confirmInstallPanel = new ConfirmInstallPanel("CONFIRM_INSTALL", _wizardFrame);

		return _confirmInstallPanel;
	}

	public InstallPanel getInstallPanel()
	{
		if (null == _installPanel)
			_installPanel = new InstallPanel("INSTALL", _wizardFrame);

		return _installPanel;
	}
	
	public MappedDrivePanel getMappedDrivePanel()
	{
		if (null == _mappedDrivePanel)
			_mappedDrivePanel = new MappedDrivePanel("ISERIES_MAPPED_DRIVE", _wizardFrame);
		
		return _mappedDrivePanel;
	}
	
}
