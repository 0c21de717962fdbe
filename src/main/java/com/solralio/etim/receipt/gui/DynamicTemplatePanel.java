/*
 * Shows one radio button per template definition in a scrolling column, next to a label that
 * previews the chosen template's sample image. The constructor maps buttons to definitions in
 * array order, creates the panel and label, then puts the buttons in one group with this panel as
 * their listener. Picking a button updates the preview and passes the definition to the one
 * registered listener. A configured definition is preselected during construction and kept for
 * getInitialTemplateDefinitionData, because no listener can be attached before the constructor
 * returns.
 */
package com.solralio.etim.receipt.gui;

import com.solralio.commons.gui.components.ScrollableJPanel;
import com.solralio.commons.wizard.panels.util.PanelsUtil;
import com.solralio.etim.receipt.TemplateDefinitionData;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class DynamicTemplatePanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    
    private TemplateSelectionListener _templateSelectionListener;
    
	private ScrollableJPanel _panelForComponents;
	
	private JLabel sampleImageLabel = null;
	
	/**
	 * Insertion-ordered, so buttons appear in the order of the definitions array; this map is the
	 * only link from a clicked button back to its definition.
	 */
	private Map<JRadioButton, TemplateDefinitionData> templateDefinitionMap = null;
	
	/**
	 * Holds the last configured definition met during layout, or null when none is configured; if
	 * several are configured the later one wins.
	 */
	private TemplateDefinitionData _templateDefinitionData = null;

	public DynamicTemplatePanel(final TemplateDefinitionData[] definitions) {
		super();
		setBorder(null);
		// Order matters: layoutComponents clicks preselected buttons, which runs actionPerformed
		// and needs both the map and sampleImageLabel to exist already.
		getComponenetsForPanel(definitions);
		initComponents();
		layoutComponents();
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		final Object source = event.getSource();
		if (source instanceof JRadioButton) {
			final JRadioButton sourceButton = (JRadioButton) source;
			if(sourceButton.isSelected()) {
				final TemplateDefinitionData templateDefinitionData = 
					templateDefinitionMap.get(sourceButton);
				// Set the sample image in the sample image label.
				String imagePath = templateDefinitionData.getTemplateSampleImagePath();
				// A definition without a sample image clears any icon left by the previous
				// selection.
				if(null != imagePath) {
					ImageIcon icon = new ImageIcon(imagePath);
					sampleImageLabel.setIcon(icon);
				} else {
					sampleImageLabel.setIcon(null);
				}
				if(null != _templateSelectionListener) {
					_templateSelectionListener.intimateTemplateSelected(
							templateDefinitionData);
				}
			}
		}
	}
	
	public void addTemplateSelectionListener(final TemplateSelectionListener listener) {
		this._templateSelectionListener = listener;
	}
	
	private void getComponenetsForPanel(final TemplateDefinitionData[] definitions) {
		templateDefinitionMap = new LinkedHashMap<JRadioButton, TemplateDefinitionData>();
		for(TemplateDefinitionData definition : definitions) {
			// Wrapping the name in html tags makes Swing render it as HTML.
			String buttonText = "<html>" + definition.getTemplateName() + "</html>";
			JRadioButton button = new JRadioButton(buttonText);
			templateDefinitionMap.put(button, definition);
		}
	}
	
	public TemplateDefinitionData getInitialTemplateDefinitionData() {
		return this._templateDefinitionData;
	}

	private void initComponents() {
		_panelForComponents = new ScrollableJPanel();
		_panelForComponents.setLayout(new GridBagLayout());
		sampleImageLabel = new JLabel(" ");
	}
	
	private void layoutComponents() {
		ButtonGroup group = new ButtonGroup();
		int rowNum = 0;
		for(JRadioButton button : templateDefinitionMap.keySet()) {
			group.add(button);
			button.addActionListener(this);
			TemplateDefinitionData definition = templateDefinitionMap
				.get(button);
			if(definition.isConfigured()) {
				button.setSelected(true);
				// The button has already joined the group, so the click keeps it selected and runs
				// actionPerformed to show its sample image; no listener exists yet, so the
				// definition is also stored for the caller to fetch.
				button.doClick();
				setTemplateData(definition);
			}
			final GridBagConstraints gbc = 
				PanelsUtil.getConstraints(0, rowNum+1, true, true);
			_panelForComponents.add(button, gbc);
			rowNum++;
		}
		final JScrollPane scrollPane = new JScrollPane(_panelForComponents);
		scrollPane.setBorder(new EmptyBorder(10,10,10,10));
		sampleImageLabel.setBorder(new TitledBorder("Sample Image"));
		// One row of two equal columns, the button list on the left and the sample image on the
		// right, 5 pixels apart.
		setLayout(new GridLayout(1, 2, 5, 5));
		add(scrollPane);
		add(sampleImageLabel);
	}
	
	private void setTemplateData(final TemplateDefinitionData templateData) {
		this._templateDefinitionData = templateData;
	}
}
