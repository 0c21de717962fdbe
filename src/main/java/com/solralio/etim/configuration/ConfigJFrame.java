package com.solralio.etim.configuration;

import com.solralio.etim.common.XmlSerializer;
import com.solralio.etim.shared.ETIMManifest;
import com.solralio.etim.swing.DecoratedHeader;
import com.solralio.etim.swing.SettingsJPanel;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Frame for ETIM Configuration Utility. Relies on <code>props/config_utility.xml</code> to drive its content.
 * <p>
 * Within this configuration file is a <em>/frame/title</em> attribute and a collection of panels containing
 * <em>/frame/jpanel/class</em> <em>/frame/jpanel/description</em> and <em>/frame/jpanel/header</em> elements.
 * <ul>
 * <li><em>title</em> specifies the application title</li>
 * <li><em>class</em> identifies the panel's class to instantiate and display</li>
 * <li><em>description</em> specifies the panel's high-level explanation specified in the header</li>
 * <li><em>header</em> specifies the panel's name specified in the header</li>
 * </ul>
 * <p>
 */
public class ConfigJFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(ConfigJFrame.class);

	/**
	 * Panel manager. Used to stack panels one after another, utilizing one displayed at a time.  
	 */
	private final CardLayout layoutManager = new CardLayout(5, 0);
	/**
	 * Content panel. Used as a container for all panels as specified within configuration
	 */
	private JPanel contentPanel = new JPanel(layoutManager, true);
	/**
	 * Header panel showing the logo, the current panel's header and description
	 */
	private DecoratedHeader headerPanel = new DecoratedHeader(getClass().getResource("/images/logo.jpg"), Color.BLACK, Color.WHITE);

	/**
	 * Current panel index
	 */
	private int selectedIndex = -1;
	/**
	 * Save user request flag
	 */
	private boolean saveClicked = false;
	/**
	 * Next button. Advances through panels. On the last panel, this button changes to a <em>Save</em> button, and upon click
	 * <ol>
	 * <li>attempts to save each panel definition within the configuration content panel</li>
	 * <li>changes the button from <em>Save</em> to <em>Finish</em> to indicate completion</li>
	 * <li>disposes and closes application on "Finish" click</li>
	 * </ol>
	 */
	private JButton nextButton;
	/**
	 * Back button simplifies <em>back</em> navigations through the panels
	 */
	private JButton backButton;
	/**
	 * Help button attempts to display a call to the SettingsJPanel class' help method
	 */
	private JButton helpButton;
	
	/**
	 * IO Panel. Displays I/O. Displays progress bar upon completion.
	 */
	private OutroPanel progressPanel;

	/**
	 * Configuration defined by ./props/config_utility.xml
	 */
	private final ConfigJPanelCollection panelCollection;

	/**
	 * Back button action listener
	 */
	private ActionListener backActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			log.trace("Back button clicked");
			updateContent(-1);
		}
	};
	
	/**
	 * Next button action listener
	 */
	private ActionListener nextActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// saveClicked turns true as soon as a save is confirmed in finish(). When the worker
			// re-enables this button it reads Finish or Close, and either click exits.
			if (saveClicked) {
				log.trace("Save button clicked");
				dispose();
				System.exit(0);
				log.info("Finished... closing application");
			} else {
				log.trace("Next button clicked");
				updateContent(1);
			}
		}
	};
	
	/**
	 * Help button action listener
	 */
	private ActionListener helpActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			log.trace("Help! button clicked");
			panelCollection.panels.get(selectedIndex).getPanel().help();
		}
	};
	
	/**
	 * Window closing adapter
	 */
	private WindowAdapter windowClosing = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent event) {
			// progressPanel stays null until finish() starts a save. Before that, closing discards
			// unsaved edits, so the user is asked first; after that the window closes at once.
			if (null == progressPanel) {
				log.trace("Prompting for cancelation");
				if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(getParent(), "Your progress will be lost, close anyway?", "Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					log.trace("Closing application");
					dispose();
					System.exit(0);
				}
			} else {
				log.trace("Closing clicked");
				dispose();
				System.exit(0);
			}
		}
	};

	//called only if the save succeeds.
    private static void signalConfigurationReload(){
    	// Touches ./signal/RELOADCONFIG relative to the working directory. A missing directory or
    	// an IOException is only logged and never reaches the caller, so the save still reports
    	// success. An already existing file counts as signalled.
    	final String TAG = "signalConfiguraionReload(): ";
    	log.debug(TAG + "ENTER");
    	
    	File signalDir = new File("./signal");
    	if(!signalDir.exists()){
    		log.error(TAG + "Signal Dir <{}> does not exist. EXIT 1", signalDir.getAbsolutePath());
    		return;
    	}

    	File signalFile = new File(signalDir, "RELOADCONFIG");
    	log.debug("attempt to create signal file.");
    	try{
    		if(signalFile.createNewFile()){
    			log.debug(TAG + "Signal File Created.");
    		}
    	}catch(IOException ioe){
    		log.error("Error Creating <{}> Signal File: ", signalFile, ioe);
    	}
    	
    	log.debug(TAG + "EXIT 2");
    }

	/**
	 * Generate a new configuration frame with all sub-panels as defined within <code>props/config_utility.xml</code>
	 * 
	 * @throws Exception
	 *             if any exceptions were encountered during start up
	 */
	public ConfigJFrame() throws Exception {
		log.trace("starting Configuration utility");

		// The relative path resolves against the working directory. A read or parse failure
		// propagates out of the constructor.
		panelCollection = XmlSerializer.deserialize(ConfigJPanelCollection.class, new File("./props/config_utility.xml"));
		setTitle(panelCollection.title + " " + ETIMManifest.VERSION);
		// Closing is left to the windowClosing adapter, which decides whether to confirm before
		// exiting.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconImage(SwingTools.getImageIcon("/images/config_icon.png").getImage());

		Container contentPane = getContentPane();

		contentPane.setLayout(new BorderLayout(5, 0));
		contentPane.add(headerPanel, BorderLayout.NORTH);

		for (ConfigJPanel p : panelCollection.panels) {
			JScrollPane sp = new JScrollPane();
			// panel is null when setClassName could not instantiate the class, so a bad class name
			// stops construction here.
			SettingsJPanel panel = p.getPanel();

			// Kept hidden until updateContent selects it.
			panel.setVisible(false);
			sp.setViewportView(panel);
			sp.setBorder(new EmptyBorder(0, 0, 0, 0));
			sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// Cards are keyed by class name, and updateContent shows them by that name, so each
			// class should appear once in the configuration.
			contentPanel.add(sp, p.getClassName());

			// load() runs before the frame is shown. Any exception aborts the constructor.
			if (p.isLoadEnabled()) {
				panel.load();
			}
		}
		contentPane.add(contentPanel);

		JPanel buttonBar = new JPanel(new GridLayout(1, 2));

		buttonBar.setBorder(new LineBorder(Color.LIGHT_GRAY, 1, true));
		buttonBar.setPreferredSize(new Dimension(0, 40));
		buttonBar.setSize(new Dimension(0, 38));

		JPanel helpArea = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 8));
		buttonBar.add(helpArea);

		JPanel buttonArea = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 8));
		buttonBar.add(buttonArea);

		contentPane.add(buttonBar, BorderLayout.SOUTH);

		Dimension size = new Dimension(100, 24);

		helpButton = new JButton("Help!");
		helpButton.setPreferredSize(size);
		helpButton.addActionListener(helpActionListener);
		helpArea.add(helpButton);

		backButton = new JButton("< Back");
		backButton.setPreferredSize(size);
		buttonArea.add(backButton);

		nextButton = new JButton("Next >");
		nextButton.setPreferredSize(size);
		buttonArea.add(nextButton);

		size = new Dimension(550, 475);

		setPreferredSize(size);
		setSize(size);
		setResizable(false);
		setLocationRelativeTo(null);

		backButton.addActionListener(backActionListener);
		nextButton.addActionListener(nextActionListener);
		addWindowListener(windowClosing);
	}
	
	/**
	 * Handles <em>save</em> and <em>close</em> logic
	 */
	private void finish() {
		// Buttons are locked, the OutroPanel card replaces the current one, and panels are saved
		// on a separate thread so the event thread stays free to repaint progress.
		if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(getParent(), "Configuration data will be overwritten", "Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			backButton.setEnabled(false);
			nextButton.setEnabled(false);
			helpButton.setEnabled(false);
			nextButton.setText("Saving...");
			saveClicked = true;
			progressPanel = new OutroPanel();
			contentPanel.add(progressPanel, OutroPanel.class.getName());
			layoutManager.show(contentPanel, OutroPanel.class.getName());
			headerPanel.setHeader("Saving Configuration");
			// The maximum counts every panel, including ones with save disabled, because the loop
			// advances progress once per panel either way.
			progressPanel.setMaxProgress(panelCollection.panels.size());

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (ConfigJPanel configJPanel : panelCollection.panels) {
							if (configJPanel.isSaveEnabled()) {
								headerPanel.setDescription(String.format("Working on %s", configJPanel.getHeader()));
								
								try {
									configJPanel.getPanel().save();
									
									try {
										// brief pause between panels
										Thread.sleep(25);
									}
									catch (InterruptedException ie) {
										log.error("", ie);
									}
									
									// %-55s pads "Header..." to 55 columns so the status words
									// line up in the monospaced log.
									String response = String.format("%-55sCompleted", configJPanel.getHeader() + "...");
									log.info(response);
									progressPanel.appendLine(response);
								} catch (Exception e) {
									// The first failing panel ends the loop. Later panels are not
									// saved and no reload signal is created.
									throw new Exception(String.format("%-55sFailed\r\n(%s)", configJPanel.getHeader() + "...", e.getMessage()));
								}
							}
							progressPanel.updateProgress(1);
						}
           
                        // Reached only when every save-enabled panel returned without an
                        // exception.
                        signalConfigurationReload();
                        progressPanel.appendLine("Signaled Configuration Reload.");
						progressPanel.showMaxProgress();
						progressPanel.appendLine("\r\n   Success!  Press Finish to close");
						headerPanel.setHeader("Configuration Saved");
						headerPanel.setDescription("Success");
						nextButton.setEnabled(true);
						nextButton.setText("Finish");
					} catch (Exception ex) {
						log.error("", ex);						
						progressPanel.appendLine(ex.getMessage());
						progressPanel.resetProgress();
						headerPanel.setHeader("Configuration Failed");
						headerPanel.setDescription("Failed");
						nextButton.setEnabled(true);
						nextButton.setText("Close");
					}
				}
			}, "ConfigWorker@" + hashCode()).start();
		} else {
			log.debug("Canceled Save");
		}
	}

	/**
	 * Displays the frame and, when shown with panels, selects the first panel through the back button action
	 *
	 * @param visible visibility flag 
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		if (visible && 0 < panelCollection.panels.size()) {
			// selectedIndex is -1 here, so the back step clamps to index 0 and shows the first
			// displayable panel. An empty collection is skipped because get(0) would fail.
			backActionListener.actionPerformed(null);
		}
	}

	/**
	 * Handles logic for displaying selected JPanel
	 *
	 * @param forward navigation step; positive moves forward, negative moves back
	 */
	private void updateContent(int forward) {
		// Example with 4 panels and selectedIndex 3: Next gives index 4 > last 3, so finish() is
		// called.
		int last = panelCollection.panels.size() - 1;
		int index = selectedIndex + forward;

		if (index < 0) {
			index = 0;
		}

		// Only true on the first call, from setVisible.
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}

		ConfigJPanel current = panelCollection.panels.get(selectedIndex);

		// check information when we move forward
		if (0 < forward) {
			try {
				// Only forward moves validate. On failure the message is shown and the current
				// panel stays.
				current.getPanel().next();
			} catch (Exception e) {
				log.error("error checking {}: {}", current.getHeader(), e.getMessage());

				JOptionPane.showMessageDialog(getParent(), e.getMessage(), null, JOptionPane.ERROR_MESSAGE);

				return;
			}
		}

		// if we have a panel to display... try to find it within the panels
		if (index <= last) {
			ConfigJPanel shown = null;

			// try to find an appropriate panel...
			while (index < panelCollection.panels.size()) {
				ConfigJPanel configJPanel = panelCollection.panels.get(index);

				// if we need to show this panel...
				if (configJPanel.getPanel().shouldDisplay()) {
					shown = configJPanel;

					break;
				}

				// otherwise, keep going in the same direction
				index += forward;

				// no earlier panel to show: look forward from the first one
				if (index < 0) {
					// A backward search that runs past panel 0 turns round and searches forward
					// from 0.
					index = 0;
					forward = 1;
				}
			}

			// if we could not find any appropriate panels, save and close
			if (null == shown) {
				// No displayable panel remains in the search direction, so the wizard saves even
				// after a Back press that turned round.
				finish();

				return;
			}

			current.getPanel().setVisible(false);
			shown.getPanel().setVisible(true);
			layoutManager.show(contentPanel, shown.getClassName());
			headerPanel.setHeader(shown.getHeader());
			headerPanel.setDescription(shown.getDescription());
			// Only index 0 disables Back. Hidden panels before the shown one still leave it
			// enabled.
			backButton.setEnabled(0 < index);
			// If the trailing panels are hidden, the button still reads Next, and pressing it
			// finds nothing and saves.
			nextButton.setText(index == last ? "Save" : "Next >");
			selectedIndex = index;
		} else {
			finish();
		}
	}
}
