/*
 * Panel for trying the translations by hand: the user pastes XML into the left area, picks Request
 * or Response and clicks Translate. The handler parses the text into an XmlElement, passes it to
 * XlateManager.translateRequest or translateResponse, and shows that element's XML string in the
 * read-only right area. The constructor calls XlateManager.load() before building the components,
 * so the translations are loaded before the first click.
 */
package com.solralio.etim.translator.gui;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.XmlElement;
import com.solralio.etim.translator.XlateManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class XlateTestPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private final JRadioButton requestBox = new JRadioButton("Request");
	private final JRadioButton responseBox = new JRadioButton("Response");
	private final JTextArea inputArea = new JTextArea();
	private final JTextArea outputArea = new JTextArea();
	private final JButton translateButton = new JButton("Translate");
	
	private final ActionListener translateActionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				final XmlElement actualXml = XmlElement.load(inputArea.getText());

				// The button group keeps exactly one radio button selected, so this else branch
				// means Response.
				if (requestBox.isSelected()) {
					XlateManager.translateRequest(actualXml);
				} else {
					XlateManager.translateResponse(actualXml);
				}

				// The text shown comes from actualXml after the translate call has run on it.
				outputArea.setText(actualXml.toXmlString(false));

			} catch (ETIMException ex) {
				// When an ETIMException is thrown, the message box shows it and the output area
				// keeps its previous text.
				JOptionPane.showMessageDialog(getParent(), ex);
			}

		}
	};

	public XlateTestPanel() throws IOException {
		XlateManager.load();
		initComponents();
	}

	private void initComponents() {
		
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(requestBox);
		buttonGroup.add(responseBox);
		
		// Request is preselected, so a translation has a direction even before the user picks one.
		requestBox.setSelected(true);
		
		translateButton.addActionListener(translateActionListener);

		final JPanel panelNorth = new JPanel(new FlowLayout());
		panelNorth.add(requestBox);
		panelNorth.add(responseBox);
		panelNorth.add(translateButton);

		setLayout(new BorderLayout(5, 5));
		add(panelNorth, BorderLayout.NORTH);
		
		final JScrollPane inputScrollPane = new JScrollPane(inputArea);
		inputScrollPane.setBorder(new TitledBorder("Input"));
		
		// Disabled so the user cannot type into the result, which also greys it out.
		outputArea.setEnabled(false);
		final JScrollPane outputScrollPane = new JScrollPane(outputArea);
		outputScrollPane.setBorder(new TitledBorder("Output"));
		
		final JSplitPane centerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		centerSplitPane.setResizeWeight(0.5d);
		// In a horizontal split the top component is placed on the left and the bottom one on the
		// right; the 0.5 weight shares extra width evenly.
		centerSplitPane.setTopComponent(inputScrollPane);
		centerSplitPane.setBottomComponent(outputScrollPane);
		
		add(centerSplitPane, BorderLayout.CENTER);
	}

}
