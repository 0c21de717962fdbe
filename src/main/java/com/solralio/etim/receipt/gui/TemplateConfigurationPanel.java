/*
 * Settings page that builds an input form from the user-configurable elements of the template
 * chosen in the shared ReceiptSettings. Each time the page is shown, setVisible rebuilds the form
 * from the elements' current values, and hiding it removes the form. _htComponents maps each
 * element key to its text field, so next can check all fields and only then copy their text back
 * into the elements. load must run before the other methods because it fetches the settings they
 * use, and the page is skipped when the chosen template is named No Template.
 */
package com.solralio.etim.receipt.gui;

import com.solralio.commons.IOUtils;
import com.solralio.commons.gui.components.ScrollableJPanel;
import com.solralio.commons.wizard.panels.util.PanelsUtil;
import com.solralio.etim.receipt.ReceiptSettings;
import com.solralio.etim.receipt.TemplateDefinitionData;
import com.solralio.etim.receipt.TemplateElementData;
import com.solralio.etim.shared.ETIMConstants;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class TemplateConfigurationPanel extends SettingsJPanel {
	private static final long serialVersionUID = 1L;
	
	private static final String LS = System.getProperty("line.separator");

	/**
	 * Maps each element key to its input field, in the order the fields were added; only STRING
	 * and FILE_PATH elements get an entry, so other types are neither shown nor validated.
	 */
	private Map<String, JTextField> _htComponents = new LinkedHashMap<String, JTextField>();

	private ReceiptSettings settings;

	public TemplateConfigurationPanel() {
		this.setLayout(new GridLayout(1, 1));
		setBorder(new EmptyBorder(10, 10, 10, 10));
	}
	
	/**
	 * Elements are grouped by language, in the order each language first appears, and keep their
	 * order within a language: keys a(en), b(fr), c(en) give an en section with a and c, then an
	 * fr section with b. Each section gets a header row with the bold blue language name and a
	 * separator, then one row per element.
	 */
	private JPanel getPanelComponenets() {
		_htComponents.clear(); // the fields of an earlier template are gone
		final ScrollableJPanel panelToDisplay = new ScrollableJPanel();
		panelToDisplay.setLayout(new GridBagLayout());
		// Group the user configurable data by language.
		final Map<String, List<TemplateElementData>> orderedLanguageDataMap = 
			new LinkedHashMap<String, List<TemplateElementData>>();
		final Map<String, TemplateElementData> userConfigurableData = 
			settings.getReceiptTemplate().getUserConfigurableData();
		if(null == userConfigurableData) {
			JOptionPane.showMessageDialog(getParent(), 
					"There is no user configurable data present in the selected receipt template format.",
					"Error", JOptionPane.ERROR_MESSAGE);
			// With nothing to configure, the form is empty and _htComponents stays empty, so next
			// checks nothing.
			return new JPanel();
		}
		final Set<String> keySet = userConfigurableData.keySet();
		int rowNum = 0;
		for (String key : keySet) {
			final TemplateElementData data = userConfigurableData.get(key);
			final String language = data.getLanguage();
			List<TemplateElementData> dataForLang = null;
			if (null == orderedLanguageDataMap.get(language)) {
				dataForLang = new ArrayList<TemplateElementData>();
				orderedLanguageDataMap.put(language, dataForLang);
			} else {
				dataForLang = orderedLanguageDataMap.get(language);
			}
			dataForLang.add(data);
		}
		final Set<String> langKeySet = orderedLanguageDataMap.keySet();
		for (String language : langKeySet) {
			final List<TemplateElementData> languageConfigurableData = orderedLanguageDataMap
					.get(language);
			for (int i = 0; i < languageConfigurableData.size(); i++) {
				final TemplateElementData data = languageConfigurableData
						.get(i);
				String value = data.getValue();
				final String elementType = data.getType();
				String key = data.getKey();
				if (0 == i) {
					final JLabel languageLabel = new JLabel("<html><b>"
							+ data.getLanguage() + "</b></html>");
					languageLabel.setForeground(Color.BLUE);
					panelToDisplay.add(languageLabel, PanelsUtil
							.getConstraints(0, rowNum, false));
					final GridBagConstraints constraints = PanelsUtil
							.getConstraints(1, rowNum, true);
					constraints.fill = GridBagConstraints.HORIZONTAL;
					final JSeparator separator = new JSeparator();
					panelToDisplay.add(separator, constraints);
					rowNum++;
				}
				// Type names are matched after trimming and ignoring case, so " file_path " also
				// selects the file branch.
				if ("STRING".equalsIgnoreCase(elementType.trim())) {
					final JLabel displayLabel = new JLabel(data
							.getDisplayString()
							+ ": ");
					final GridBagConstraints constraintLabel = PanelsUtil
							.getConstraints(0, rowNum, false);
					panelToDisplay.add(displayLabel, constraintLabel);
					final JTextField compTextField = new JTextField(20);
					// A null stored value leaves the field blank, and next then rejects it.
					if(null != value) {
						compTextField.setText(value);
					}
					final GridBagConstraints constraintText = PanelsUtil
							.getConstraints(1, rowNum, true);
					panelToDisplay.add(compTextField, constraintText);
					_htComponents.put(key, compTextField);
					rowNum++;
				} else if ("FILE_PATH".equalsIgnoreCase(elementType.trim())) {
					final JLabel displayLabel = new JLabel(data
							.getDisplayString()
							+ ": ");
					final GridBagConstraints constraintLabel = PanelsUtil
							.getConstraints(0, rowNum, false);
					panelToDisplay.add(displayLabel, constraintLabel);
					final JTextField compTextField = new JTextField(20);
					if(null != value) {
						compTextField.setText(value);
					}
					final GridBagConstraints constraintText = PanelsUtil
							.getConstraints(1, rowNum, false);
					panelToDisplay.add(compTextField, constraintText);
					final JButton browseButton = new JButton("Browse");
					browseButton.setPreferredSize(ETIMConstants.PREFERRED_JBUTTON_SIZE);
					browseButton.setFocusable(false);
					// Cancelling or choosing nothing leaves the text unchanged, and a directory or
					// missing path shows an error dialog; otherwise the field gets the chosen
					// file's canonical path.
					browseButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							// Show file chooser.
							final JFileChooser fileChooser = new JFileChooser();
							final int response = fileChooser
									.showOpenDialog(getParent());
							if (JFileChooser.CANCEL_OPTION == response) {
								return;
							}
							File selectedFile = fileChooser.getSelectedFile();
							if (null == selectedFile) {
								return;
							}
							else if (!selectedFile.isFile()) {
								JOptionPane.showMessageDialog(getParent(),
										"Invalid Operation");
								return;
							}
							compTextField.setText(IOUtils
									.getCanonicalPath(selectedFile));							
						}
					});
					final GridBagConstraints constraintButton = PanelsUtil
							.getConstraints(2, rowNum, true);
					panelToDisplay.add(browseButton, constraintButton);
					// The key maps to the text field, not the button, so next checks and stores
					// the path text.
					_htComponents.put(key, compTextField);
					rowNum++;
				}
			}
		}
		return panelToDisplay;
	}

	@Override
	public void help() {

	}

	@Override
	public void load() throws Exception {
		settings = ReceiptSettings.sharedInstance();
	}

	@Override
	public void next() throws Exception {
		final TemplateDefinitionData templateData = settings.getReceiptTemplate();
		final Map<String, TemplateElementData> userConfigurableData = 
			templateData.getUserConfigurableData();
		// The first pass checks every field and throws on the first bad one, focusing it, before
		// any value is stored, so a failure leaves all elements unchanged.
		for(String key : _htComponents.keySet()) {
			 final JTextField compTextField = _htComponents.get(key);
			 String value = compTextField.getText();
			 if(null == value || 0 == value.length()) {
				 compTextField.requestFocusInWindow();
				 throw new Exception("Invalid " + key + " field value.");
			 }
			 TemplateElementData elementData = userConfigurableData.get(key);
			 final int minLen = elementData.getMinValue();
			 final int maxLen = elementData.getMaxValue();
			 final String elementType = elementData.getType();
			 // minValue and maxValue bound the text length in characters: with min 1 and max 10,
			 // "abc" passes and an 11-character entry fails.
			 if(value.length() < minLen || value.length() > maxLen) {
				 compTextField.requestFocusInWindow();
				 throw new Exception("Invalid " + key + " field value.");
			 }
			 if(elementType.trim().equalsIgnoreCase("FILE_PATH")) {
				 File file = new File(value);
				 if(file.isDirectory()) {
					 compTextField.requestFocusInWindow();
					 throw new Exception("Invalid " + key + " field value." + LS 
						+" The selected path represents a directory not a file." + LS
						+" Please select a valid file.");
				 } else if (!file.isFile()) {
					 compTextField.requestFocusInWindow();
					 throw new Exception("Invalid " + key + " field value." + LS
						+" The selected path is invalid." + LS
						+" Please select a valid file.");
				 } else if(file.length() > maxLen) {
					 compTextField.requestFocusInWindow();
					 throw new Exception("Invalid " + key + " field value." + LS
						+" The selected file exceeds " + maxLen + " bytes." + LS
						+" Please select a file with the data length less"
						+ " than or equal to" + maxLen + " bytes.");
				 }
			 }
		}
		// This second pass runs only when every field passed, and it writes each field's text into
		// its element.
		for(String key : _htComponents.keySet()) {
			 final JTextField compTextField = _htComponents.get(key);
			 String value = compTextField.getText();
			 final TemplateElementData elementData = userConfigurableData.get(key);
			 elementData.setValue(value);
		}
		// Stores the template whose elements were just updated back into the settings.
		this.settings.setReceiptTemplate(templateData);
	}

	@Override
	public void save() throws Exception {
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// A new form is built on every show, so its fields start from the stored element
			// values, not from text typed earlier that next never committed.
			add(new JScrollPane(getPanelComponenets()));
		} else {
			// Removing every child on hide means the single-cell GridLayout holds only the new
			// form when the page is shown again.
			Component components[] = this.getComponents();
			for (int i = 0; i < components.length; i++) {
				remove(components[i]);
			}
		}
		super.setVisible(visible);
	}

	@Override
	public boolean shouldDisplay() {
		// The page is skipped only for a template named exactly No Template; any other name shows
		// it.
		return !"No Template".equals(settings.getReceiptTemplate().getTemplateName());
	}
}
