/*
 * Settings page for up to ten text translations held in the ResultSettings singleton, with row i
 * pairing keyFields[i] (the result text) and valueFields[i] (the displayed text). load reads
 * resultxlate.properties and fills rows in keySet order, next replaces the singleton's contents
 * with the complete pairs, and save writes them back to the file.
 */
package com.solralio.etim.payment.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Throwables;
import com.solralio.etim.payment.ResultSettings;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.Color;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSettingsPanel extends SettingsJPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(ResultSettingsPanel.class);
	/**
	 * Fixed number of rows; load shows only the first ten keys and next stores at most ten pairs.
	 */
	private final static int FIELD_COUNT = 10;
	private final BasicJTextField keyFields[] = new BasicJTextField[FIELD_COUNT];
	private final BasicJTextField valueFields[] = new BasicJTextField[FIELD_COUNT];
	
	public ResultSettingsPanel() {
		setLayout(new GridLayout(1,2, 4,4));
		setBorder(new EmptyBorder(20,20,20,20));
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Actual Result Text", TitledBorder.LEADING, TitledBorder.TOP, null, Color.BLUE));
		panel.setLayout(new GridLayout(0,1, 2,4));
		add(panel);
		JPanel panel2 = new JPanel();
		panel2.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Device Displayed Text", TitledBorder.LEADING, TitledBorder.TOP, null, Color.BLUE));
		panel2.setLayout(new GridLayout(0,1, 2,4));
		add(panel2);
		for(int i=0; i < FIELD_COUNT; ++i) {
			keyFields[i] = new BasicJTextField();
			panel.add(keyFields[i]);
			
			valueFields[i] = new BasicJTextField();
			panel2.add(valueFields[i]);
		}		
	}
	
	@Override
	public boolean shouldDisplay() {
		return true;
	}
	
	@Override
	public void help() {
		JOptionPane.showMessageDialog(getParent(), "Enter (optional) RESULT translations and press Next", "Help", JOptionPane.INFORMATION_MESSAGE);
	}
	
	@Override
	public void load() throws Exception {
		try {
			ResultSettings.sharedInstance().load(new File("./props/resultxlate.properties"));
		}
		catch(IOException ex) {
			log.error(Throwables.printStackTrace(ex));
			// A read failure is logged and then ends the whole JVM with status 1 rather than
			// reaching the caller.
			System.exit(1);
		}
		
		// Starts at -1 because it is pre-incremented; the eleventh key makes ++index equal 10,
		// which breaks, so only indices 0..9 are filled.
		int index = -1;
		for(String key : ResultSettings.sharedInstance().keySet()) {
			if(FIELD_COUNT == ++index) {
				break;
			}
			keyFields[index].setText(key);
			valueFields[index].setText(ResultSettings.sharedInstance().getString(key, ""));
		}
	}
	
	@Override
	public void next() throws Exception {
		ResultSettings settings = ResultSettings.sharedInstance();
		// Clearing first means pairs removed from the fields, or left with one side empty, do not
		// survive into the saved file.
		settings.clear();
		for(int i=0;i < FIELD_COUNT; ++i) {
			// Both sides must be non-empty; a half-filled row is dropped without a message.
			if(! keyFields[i].getText().isEmpty() && ! valueFields[i].getText().isEmpty()) {
				settings.put(keyFields[i].getText(), valueFields[i].getText());
			}
		}
	}
	
	@Override
	public void save() throws Exception {
		// Writes the singleton as next left it, to the same file load reads.
		ResultSettings.sharedInstance().store(new File("./props/resultxlate.properties"));
	}
}
