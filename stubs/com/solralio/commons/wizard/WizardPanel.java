/*
 * Stand-in for the maker's com.solralio.commons library (the wizard's panel base),
 * which no registry serves: one page of a WizardFrame, with a title band, an info
 * text and the page's own components, and the hooks that the frame calls.
 */
package com.solralio.commons.wizard;

import com.solralio.commons.GUIUtils;
import com.solralio.commons.wizard.panels.util.PanelsUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public abstract class WizardPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final String _panelID;
	private final WizardFrame _wizardFrame;
	private String _header = "";
	private String _description = "";
	private String _info = "";
	private URL _iconURL;
	private String _backPanelID;
	private String _nextPanelID;

	/** The title band: header, description and icon. */
	protected JPanel _panelTitle;
	/** The info text on top, the page's own components in the centre. */
	protected final JPanel _panelBody = new JPanel(new BorderLayout(0, 10));

	public WizardPanel(String panelID, WizardFrame wizardFrame) {
		super(new BorderLayout());
		_panelID = panelID;
		_wizardFrame = wizardFrame;
		wizardFrame.addWizardPanel(this);
	}

	/** Lays the page out; a page sets its texts and icon before. */
	public void initPanel() {
		layoutComponents();
	}

	protected void layoutComponents() {
		_panelTitle = GUIUtils.getDecoratedHeader(_header, _description, _iconURL, Color.BLACK, Color.WHITE);
		add(_panelTitle, BorderLayout.NORTH);
		_panelBody.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		_panelBody.add(new JLabel(_info), BorderLayout.NORTH);
		add(_panelBody, BorderLayout.CENTER);
	}

	/** Puts the components in the centre of the page, one a row. */
	protected void addRows(JComponent... rows) {
		JPanel form = new JPanel(new GridBagLayout());
		for (int i = 0; i < rows.length; i++) {
			form.add(rows[i], PanelsUtil.getConstraints(0, i, true, true));
		}
		_panelBody.add(form, BorderLayout.CENTER);
	}

	/** Puts the choices in the centre of the page, one a row, one of them to choose. */
	protected void addChoices(JRadioButton... choices) {
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton choice : choices) {
			group.add(choice);
		}
		addRows(choices);
	}

	/** The field with a Browse button that puts a chosen folder into it. */
	protected JPanel browseRow(final JTextField field) {
		JButton browse = new JButton("Browse...");
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(field.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
				field.setText(browsed(chooser.getSelectedFile()));
			}
		});
		JPanel row = new JPanel(new BorderLayout(5, 0));
		row.add(field, BorderLayout.CENTER);
		row.add(browse, BorderLayout.EAST);
		return row;
	}

	/** The path that a folder chosen with Browse gives. */
	protected String browsed(File folder) {
		return folder.getPath();
	}

	public String getPanelID() {
		return _panelID;
	}

	public WizardFrame getWizardFrame() {
		return _wizardFrame;
	}

	protected void setHeader(String header) {
		_header = header;
	}

	protected void setDescription(String description) {
		_description = description;
	}

	protected void setInfo(String html) {
		_info = html;
	}

	protected void setIconURL(URL iconURL) {
		_iconURL = iconURL;
	}

	public String getBackPanelID() {
		return _backPanelID;
	}

	/** The panel that Back returns to. */
	public void setBackPanelID(String backPanelID) {
		_backPanelID = backPanelID;
	}

	public String getNextPanelID() {
		return _nextPanelID;
	}

	/** The panel that Next moves to: one of the frame's panels. */
	protected void setNextPanelID(String nextPanelID) throws WizardPanelNotFoundException {
		_wizardFrame.getWizardPanel(nextPanelID);
		_nextPanelID = nextPanelID;
	}

	/** Before the page is shown, each time. */
	protected void aboutToDisplay() {
	}

	/** Before the wizard leaves the page. */
	protected void aboutToHide() {
	}

	/** Once the page is on screen. */
	protected void justDisplayed() {
	}

	/** Before the page is first shown. */
	protected void doOneTimeExecution() {
	}

	/** On Next: true lets the wizard move to the next panel. */
	protected boolean validatePanel() {
		return true;
	}
}
