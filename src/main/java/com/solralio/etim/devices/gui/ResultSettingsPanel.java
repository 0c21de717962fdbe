/*
 * Settings page of ten pairs of text fields that edits the shared ResultSettings table, actual
 * result text on the left and device displayed text on the right. load reads
 * ./props/resultxlate.properties into that table and shows its first ten entries. next replaces
 * the table's contents with the complete pairs typed in, and save writes the table back to the
 * same file.
 */
package com.solralio.etim.devices.gui;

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

    private static final int FIELD_COUNT = 10;
	/**
	 * Row i of keyFields and row i of valueFields form one pair; both arrays are filled in the
	 * constructor, so none of the entries is null later.
	 */
	private final BasicJTextField keyFields[] = new BasicJTextField[FIELD_COUNT];
	private final BasicJTextField valueFields[] = new BasicJTextField[FIELD_COUNT];

	public ResultSettingsPanel() {
		super();
		this.setLayout(new GridLayout(1, 2, 4, 4));
		this.setBorder(new EmptyBorder(20, 20, 20, 20));

		JPanel keyPanel = new JPanel();
		keyPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Actual Result Text", TitledBorder.LEADING, TitledBorder.TOP, null, Color.BLUE));
		keyPanel.setLayout(new GridLayout(0, 1, 2, 4));
		this.add(keyPanel);
		
		JPanel valuePanel = new JPanel();
		valuePanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Device Displayed Text", TitledBorder.LEADING, TitledBorder.TOP, null, Color.BLUE));
		valuePanel.setLayout(new GridLayout(0, 1, 2, 4));
		this.add(valuePanel);

		for(int i=0;i<FIELD_COUNT;i++) {
			this.keyFields[i] = new BasicJTextField();
			keyPanel.add(this.keyFields[i]);
			this.valueFields[i] = new BasicJTextField();
			valuePanel.add(this.valueFields[i]);
		}

	}

	@Override
	public boolean shouldDisplay() {
		return true;
	}

	@Override
	public void load() throws Exception {
		try {
			ResultSettings.sharedInstance().load(new File("./props/resultxlate.properties"));
		} catch (IOException e) {
			log.error(Throwables.printStackTrace(e));
			e.printStackTrace();
			System.exit(1);
		}

		// Starts at -1 because it is pre-incremented: the first key goes to row 0 and the eleventh
		// key makes it reach 10 and stops the loop. Entries appear in keySet order.
		int i=-1;
		for(String key : ResultSettings.sharedInstance().keySet()) {
			if ( FIELD_COUNT == ++i )	break;		// more entries available than display fields
			this.keyFields[i].setText( key );
			this.valueFields[i].setText( ResultSettings.sharedInstance().getString( key, "") );
		}
	}

	@Override
	public void next() throws Exception {
		ResultSettings resultSettings = ResultSettings.sharedInstance(); 
		// The table is cleared first, so only the rows on screen survive; a row with a key but no
		// value, or the reverse, is dropped.
		resultSettings.clear();
		for (int i=0; i<FIELD_COUNT; i++) {
			if (!this.keyFields[i].getText().isEmpty() && !this.valueFields[i].getText().isEmpty()) {
				resultSettings.put(this.keyFields[i].getText(), this.valueFields[i].getText());
			}
		}
	}

	@Override
	public void save() throws Exception {
		// Writes whatever the shared table holds at this moment, so edits reach the file only if
		// next has run before; the relative path is resolved against the working directory.
		ResultSettings.sharedInstance().store(new File("./props/resultxlate.properties"));
	}

	@Override
	public void help() {
		JOptionPane.showMessageDialog(this.getParent(), "Enter (optional) RESULT translations and press Next", "Help", JOptionPane.INFORMATION_MESSAGE);
	}

}
