package com.solralio.etim.devices.gui;

import com.solralio.etim.common.Data;
import com.solralio.etim.common.Strings;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.ConfigTableSorter;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists device sections from DeviceSettings in a sortable table. Row indices held here are view
 * (sorted) indices and must go through tableSorter.modelIndex before touching tableModel.
 */
public final class DeviceInventoryPanel extends SettingsJPanel {

	private static final long serialVersionUID = 1L;

	private static final int DEVICE_TYPE_COL = 0;
	private static final int DEVICE_IP_COL = 1;
	private static final int DEVICE_PORT_COL = 2;
	private static final int DEVICE_SSL_COL = 3;
	
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private static final String[] MX8XX_COL_HEADS = { "Device Type", "IP Address", "Port", "SSL Enabled" };

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceInventoryPanel.class);

	private final JButton buttonAdd = new JButton("Add");
	private final JButton buttonEdit = new JButton("Edit");
	private final JButton buttonConvert = new JButton("Convert");
	private final JButton buttonDelete = new JButton("Delete");
	
	private final DeviceTableModel tableModel;
	private final ConfigTableSorter tableSorter;
	private final JTable deviceTable;
	/**
	 * View index of the selected row, or -1 when nothing is selected. Edit, Convert and Delete all
	 * refuse to run while it is -1.
	 */
	private int _iSelectedIndex = -1;
	
	private final ListSelectionListener listSelectionListener = new ListSelectionListener() {
		
		public void valueChanged(final ListSelectionEvent listSelectionEvent) {
			// Skip the intermediate events of a drag so the buttons and index are updated once, on
			// the final selection.
			if (listSelectionEvent.getValueIsAdjusting()) {
				return;
			}

			final ListSelectionModel rsm = (ListSelectionModel) listSelectionEvent.getSource();
			if (rsm.isSelectionEmpty()) {
				//No selection, disable delete/convert/edit button.
				_iSelectedIndex = -1;
				buttonEdit.setEnabled(false);
				buttonConvert.setEnabled(false);
				buttonDelete.setEnabled(false);
			} else {
				if (0 == tableModel.getRowCount()) {
					//No rows, so do nothing.
					return;
				}

				buttonDelete.setEnabled(true);
				buttonConvert.setEnabled(true);
				buttonEdit.setEnabled(true);
				
				//Get the selected index
				_iSelectedIndex = rsm.getMinSelectionIndex();
				LOGGER.debug("Row index: <" + _iSelectedIndex + ">");
			}
		}
	};	

	private final ActionListener addButtonActionListener = new ActionListener() {
		
		public void actionPerformed(final ActionEvent e) {
			LOGGER.debug("Add button clicked.");

			final AddDeviceDialog addTerminalDialog = new AddDeviceDialog(DeviceTypeSettings.getAllDeviceTypes());
			addTerminalDialog.setLocationRelativeTo(getParent());
			addTerminalDialog.setVisible(true);

			if (addTerminalDialog.isSuccessful()) {
				final PropertyMap propertyMap = addTerminalDialog.getValues();
				final String deviceIP =  propertyMap.getString("DEVICEIP", "");
				final String devicePort =  propertyMap.getString("DEVICEPORT", "");
				final String deviceType = propertyMap.getString("SECTIONCATEGORY", "");
				final boolean sslMode = propertyMap.hasEnabled("SSL", false);

				final List<String> rows = new ArrayList<String>();
				rows.add(deviceType);
				rows.add(deviceIP);
				rows.add(devicePort);
				rows.add(String.valueOf(sslMode));

				// The row is added before the settings are stored, so the table shows the device
				// even if storing fails.
				tableModel.addRow(rows);

				//Store the new device's settings.
				final DeviceSettings controllerSettings = DeviceSettings.sharedInstance();
				controllerSettings.setTerminalLocalProperties(deviceType, propertyMap);

				// Clearing the selection fires the listener, which disables Edit, Convert and
				// Delete until a row is picked again.
				_iSelectedIndex = -1;	//Reset.
				deviceTable.clearSelection();
			}

			enableButtons(true);
			deviceTable.requestFocusInWindow();
		}

	};

	private final ActionListener editButtonActionListener = new ActionListener() {

		public void actionPerformed(final ActionEvent e) {
			LOGGER.debug("Edit button clicked.");

			if (-1 == _iSelectedIndex) {
				//No terminal has been selected.
				JOptionPane.showMessageDialog(getParent(), "Select a row and then click on 'Edit'.", null, JOptionPane.WARNING_MESSAGE);
				return;
			}

			String deviceIP =  (String) getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_IP_COL);
			String devicePort =  (String) getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_PORT_COL);
			String deviceID = Data.toIPAddress(deviceIP) + ":" + devicePort;

			//Get the terminal section properties.
			final DeviceSettings controllerSettings = DeviceSettings.sharedInstance();
			// The section is taken out while editing and must be stored again on every path below,
			// including the failure branch, or the device's settings are lost.
			final PropertyMap terminal = controllerSettings.removeLocalSection(deviceID);
			
			final String deviceTypeKey = terminal.getString("SECTIONCATEGORY", "UNKNOWN");			
			final PropertyMap defaultKeyValues = DeviceTypeSettings.getDefaultValues(deviceTypeKey);
			
			//Try and instantiate the panel for this device type.
			DeviceInnerSettingsPanel dynamicSettingsPanel;
			try {
				// SETTINGS_PANEL names the panel class for this device type. An empty or unknown
				// name fails here and falls into the catch.
				dynamicSettingsPanel = (DeviceInnerSettingsPanel) Class.forName(defaultKeyValues.getString("SETTINGS_PANEL", "")).newInstance();	
				dynamicSettingsPanel.initialize(false, deviceTypeKey);
			} catch (Exception exception) {
				//Put back the terminal section taken out above.
				controllerSettings.setTerminalLocalProperties(deviceTypeKey, terminal);
				JOptionPane.showMessageDialog(getParent(), 	exception.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
				return;	
			}
			
			final PropertyMap controllerSettingsPropertyMap = controllerSettings.getGlobalSection(deviceTypeKey, true);
			dynamicSettingsPanel.setValues(terminal, controllerSettingsPropertyMap);
					
			final EditDeviceDialog editTerminalDialog = new EditDeviceDialog(dynamicSettingsPanel);
			editTerminalDialog.setDeviceIP(deviceIP);
			editTerminalDialog.setDevicePort(devicePort);
			
			//Pass the IP/port combinations of all other rows to the dialog.
			editTerminalDialog.setIPPortCombinations(getAllDeviceIDs(true));
			
			//Is SSL Mode ON?
			final String sslMode =  terminal.getString("SSL", "OFF");
			boolean isSSLModeOn;
			if (sslMode.equals("ON")) {
				isSSLModeOn = true;
			} else {
				isSSLModeOn = false;
			}
			
			editTerminalDialog.setSSLMode(isSSLModeOn);
			editTerminalDialog.pack();
			editTerminalDialog.setLocationRelativeTo(getParent());
			editTerminalDialog.setVisible(true);

			if (editTerminalDialog.isSubmitted()) {
				deviceIP =  editTerminalDialog.getDeviceIP();
				devicePort =  editTerminalDialog.getDevicePort();
				isSSLModeOn = editTerminalDialog.isSSLModeOn();
				// Recomputed from the dialog so the section is stored under the new ID when the IP
				// or port changed.
				deviceID = deviceIP + ":" + devicePort;
				

				//Update the table model with data from this dialog.
				final List<String> rows = new ArrayList<String>();
				rows.add(deviceTypeKey);
				rows.add(deviceIP);
				rows.add(devicePort);
				rows.add(String.valueOf(isSSLModeOn));

				//The row index is from the sorted model so we have to translate it to row
				//index of the table model
				final int iModelIndex = tableSorter.modelIndex(_iSelectedIndex);
				tableModel.editRow(rows, iModelIndex);

				_iSelectedIndex = -1;	//Reset.
				deviceTable.clearSelection();
			}

			//Reset the terminal sections using the new local terminal ID.
			final Properties oProperties = new Properties();
			// These keys are set first. The putAll below replaces any of them that the copied map
			// also holds.
			oProperties.put("DEVICEID", deviceID);
			oProperties.put("DEVICEIP", deviceIP);
			oProperties.put("DEVICEPORT", devicePort);
			oProperties.setProperty("SECTIONCATEGORY", deviceTypeKey);
			oProperties.put("SSL", isSSLModeOn ? "ON" : "OFF");
			
			// Cancelling restores the section's original entries, so only a submit changes the
			// stored settings.
			if (editTerminalDialog.isSubmitted()) {
				//Get all the props from the inner panel in the dialog.
				oProperties.putAll(editTerminalDialog.getInnerPanel().getValues());
			} else {
				//No change, so put back the props we took out earlier.
				oProperties.putAll(terminal);
			}
			
			controllerSettings.setTerminalLocalProperties(deviceTypeKey, new PropertyMap(oProperties));

			enableButtons(true);
			deviceTable.requestFocusInWindow();
		}

	};
	
	
	private final ActionListener ConvertButtonActionListener = new ActionListener() 
	{
		//Set to hold all confirmed override of controller global settings
		private final Set<String> confirmOverride = new HashSet<String> ();

		public void actionPerformed(final ActionEvent e)
		{
			LOGGER.debug("Convert button clicked.");

			if (-1 == _iSelectedIndex) 
			{
				//No terminal has been selected.
				JOptionPane.showMessageDialog(getParent(), "Select a row and then click on 'Convert'.", null, JOptionPane.WARNING_MESSAGE);
				return;
			}

			final String deviceIP =  (String) getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_IP_COL);
			final String devicePort =  (String) getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_PORT_COL);
			String deviceID = Data.toIPAddress(deviceIP) + ":" + devicePort;

			final DeviceSettings controllerSettings = DeviceSettings.sharedInstance();
			// As in Edit, the section is removed here and put back at the end whatever the dialog
			// result.
			final PropertyMap terminal = controllerSettings.removeLocalSection(deviceID);
			String deviceTypeKey = terminal.getString("SECTIONCATEGORY", "UNKNOWN");

			final String sslMode =  terminal.getString("SSL", "OFF");
			boolean isSSLModeOn;
			if (sslMode.equals("ON")) 
			{
				isSSLModeOn = true;
			} 
			else 
			{
				isSSLModeOn = false;
			}

			final ConvertDeviceDialog dialog = new ConvertDeviceDialog(DeviceTypeSettings.getAllDeviceTypes(), deviceTypeKey, deviceID);
			dialog.setLocationRelativeTo(getParent());
			dialog.setVisible(true);

			if (dialog.isSuccessful()) 
			{
				deviceID = deviceIP + ":" + devicePort;

				String oldDeviceTypeKey = deviceTypeKey;
				deviceTypeKey = dialog.getDeviceType();

				//Global settings for the new device type
				PropertyMap controllerSettingsMap = DeviceSettings.sharedInstance().getGlobalSections().get(deviceTypeKey);
				
				//If the device type changed and its global settings are still at defaults,
				//ask the user to confirm (once per device type)
				if (!confirmOverride.contains(deviceTypeKey) && (!oldDeviceTypeKey.equals(deviceTypeKey)) && 
						(controllerSettingsMap.size() < 3))
				{
					//confirm override by user
					int status = JOptionPane.showConfirmDialog(getParent(),						
							String.format("<html>%s device global configuration is at Default settings<br> Continue conversion and configure later?</html>",
									deviceTypeKey), "Confirmation",
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);								

					//If user rejects override, then set device type back to the original		
					if (status == JOptionPane.YES_OPTION)
					{
						confirmOverride.add(deviceTypeKey);
					}
					else 
					{						
						// Refusing keeps the old type, but the row is still rewritten, with
						// unchanged values.
						deviceTypeKey = oldDeviceTypeKey;
					}	
				}

				// The section category is the type under which the section is stored below.
				terminal.putString("SECTIONCATEGORY", deviceTypeKey);

				//Update the table model with data from this dialog.
				final List<String> rows = new ArrayList<String>();
				rows.add(deviceTypeKey);
				rows.add(deviceIP);
				rows.add(devicePort);
				rows.add(String.valueOf(isSSLModeOn));

				final int iModelIndex = tableSorter.modelIndex(_iSelectedIndex);
				tableModel.editRow(rows, iModelIndex);

				_iSelectedIndex = -1;	//Reset.
				deviceTable.clearSelection();
			}

			//Put the terminal section back.
			controllerSettings.setTerminalLocalProperties(deviceTypeKey, terminal);

			enableButtons(true);
			deviceTable.requestFocusInWindow();
		}
	};


	private final ActionListener deleteButtonActionListener = new ActionListener() {
	
		public void actionPerformed(final ActionEvent e) {
			LOGGER.debug("Delete button clicked.");

			if (-1 == _iSelectedIndex) {
				//No terminal has been selected.
				JOptionPane.showMessageDialog(getParent(), "Select a row and then click on 'Delete'.", null, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			final String sMessage = "Delete the selected Device IP <" + getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_IP_COL) +
								"> and Device Port <" + getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_PORT_COL) + "> row?";
			if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(getParent(), sMessage, null, JOptionPane.YES_NO_OPTION)) {
				return;
			} 
			
			final String deviceIP =  (String) getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_IP_COL);
			final String devicePort =  (String) getConfigTableSorter().getValueAt(_iSelectedIndex, DEVICE_PORT_COL);
			final String terminalID = Data.toIPAddress(deviceIP) + ":" + devicePort;

			//Remove the terminal settings.
			final DeviceSettings controllerSettings = DeviceSettings.sharedInstance();
			// Settings are removed before the row, and both use the selection read before the
			// confirmation dialog.
			controllerSettings.removeLocalSection(terminalID);
			
			//Update the table model
			//The row index is from the sorted model so we have to translate it to row
			//index of the table model
			final int iModelIndex = getConfigTableSorter().modelIndex(_iSelectedIndex);
			tableModel.deleteRow(iModelIndex);

			_iSelectedIndex = -1;	//Reset.		
			deviceTable.clearSelection();
			enableButtons(true);
			deviceTable.requestFocusInWindow();
		}
	};
	
	
	private final MouseAdapter tableMouseAdapter = new MouseAdapter() {
		
		// Time of the previous click in milliseconds. 0 means no click has been recorded.
		private long lastClick = 0L;

		public void mouseClicked(final MouseEvent e) {
			//A double click within 2 seconds opens the edit dialog
			long currentTime = System.currentTimeMillis();
			if (0L == lastClick) {
				lastClick = currentTime;
			}

			if (2 == e.getClickCount() && 2000L > (currentTime - lastClick)) {
				// Zeroing here leaves lastClick at 0 after an edit, so the next click starts a
				// fresh timing.
				currentTime = 0L;
				// A null event is passed. The edit listener never reads its event.
				editButtonActionListener.actionPerformed(null);
			}

			lastClick = currentTime;
		}
	};
	
	
	public DeviceInventoryPanel() {
		
		//Initialize deviceTable's model and sorter.
		tableModel = new DeviceTableModel(MX8XX_COL_HEADS);
		tableModel.setColumnType(DEVICE_TYPE_COL, "String");
		tableModel.setColumnType(DEVICE_IP_COL, "STRING");
		tableModel.setColumnType(DEVICE_PORT_COL, "INTEGER");
		tableModel.setColumnType(DEVICE_SSL_COL, "STRING");

		//Enabling sorting on all columns.
		tableModel.setEnableColumnSorting(DEVICE_TYPE_COL);
		tableModel.setEnableColumnSorting(DEVICE_IP_COL);
		tableModel.setEnableColumnSorting(DEVICE_PORT_COL);
		tableModel.setEnableColumnSorting(DEVICE_SSL_COL);

		tableSorter = new ConfigTableSorter(tableModel);
		// The table shows the sorter, not the model. This is why its indices are view indices.
		deviceTable = new JTable(tableSorter);	//Sort.
		tableSorter.setSortingStatus(DEVICE_TYPE_COL, ConfigTableSorter.ASCENDING);
		tableSorter.setTableHeader(deviceTable.getTableHeader());
		
		//Lay out the components.
		performLayout();
		
	}
	
	
	//Enable/disable the delete/edit/convert/add buttons
	private void enableButtons(final boolean bEnable) {
		// Add is always set. The row buttons are only ever enabled here when a row is selected,
		// and disabling covers all of them.
		buttonAdd.setEnabled(bEnable);
		if (bEnable) {
			if (-1 != _iSelectedIndex) {
				buttonEdit.setEnabled(bEnable);
				buttonConvert.setEnabled(bEnable);
				buttonDelete.setEnabled(bEnable);
			}
		} else {
			buttonEdit.setEnabled(bEnable);
			buttonConvert.setEnabled(bEnable);
			buttonDelete.setEnabled(bEnable);
		}			
	}	
	
	/**
	 * Returns "IP:port" strings. With excludeChecked the selected row is left out. The IP and port
	 * arrays come from the same row order, so index i of each belongs to the same row.
	 */
	private String[] getAllDeviceIDs(final boolean excludeChecked) {
		String[] saDeviceIPs = null;
		String[] saDevicePorts = null;
		
		String[] saDeviceIDs = null;	//Return array.

		//Get the Device IPs from the configuration in the GUI.
		if (excludeChecked) {
			saDeviceIPs = getRowsExceptColumnNumber(DEVICE_IP_COL);
			saDevicePorts = getRowsExceptColumnNumber(DEVICE_PORT_COL);
		} else {
			saDeviceIPs = getRowsFromColumnNumber(DEVICE_IP_COL);
			saDevicePorts = getRowsFromColumnNumber(DEVICE_PORT_COL);
		}

		//If there are no device IDs available, then we must return an array of size 0
		if (EMPTY_STRING_ARRAY == saDeviceIPs) {
			return EMPTY_STRING_ARRAY;
		}

		saDeviceIDs = new String[saDeviceIPs.length];
		for (int i = 0; i < saDeviceIDs.length; ++i) {
			saDeviceIDs[i] = saDeviceIPs[i] + ":" + saDevicePorts[i];
		}

		return saDeviceIDs;
	}

	private ConfigTableSorter getConfigTableSorter() {
		return tableSorter; 
	}
	
	//Get the values of columnNumber for all rows except the selected one (_iSelectedIndex).
	private String[] getRowsExceptColumnNumber(final int columnNumber) {
		final int iRows = deviceTable.getRowCount();
		if (0 == iRows) {
			return EMPTY_STRING_ARRAY;
		}

		//If someone is currently performing editing or deleting
		//		then we do not need records from their selected index
		String [] saColumnRecords;
		if (-1 == _iSelectedIndex) {
			saColumnRecords = new String[iRows];
		} else {
			saColumnRecords = new String[iRows - 1];
		}

		int arrayIndex = 0;
		for (int i = 0; i < iRows; ++i) {
			if (_iSelectedIndex == i) {
				continue;
			}
			saColumnRecords[arrayIndex++] = (String) tableSorter.getValueAt(i, columnNumber);
		}

		return saColumnRecords;
	}
	

	/**
	 * Reads the model directly, so the order is unsorted. The order is the same for every column.
	 */
	private String[] getRowsFromColumnNumber(final int columnNumber) {
		final int iRows = tableModel.getRowCount();
		if (0 == iRows) {
			return EMPTY_STRING_ARRAY;
		}

		final String[] saRowsFromColumnNumber = new String[iRows];
		for (int i = 0; i < iRows; ++i) {
			saRowsFromColumnNumber[i] = (String) tableModel.getValueAt(i, columnNumber);
		}
   
		return saRowsFromColumnNumber;
	}
	
	
	
	public void help() {
		JOptionPane.showMessageDialog(getParent(), "Add, Edit, or Delete by selecting the device and pressing the appropriate button");
	}

	
	public void load() throws Exception {
	}

	
	public void next() throws Exception {
		validateData();
	}

	
	private void performLayout() {
		//Hide vertical grid lines, use single selection mode,
		//and stretch to fill the container.
		deviceTable.setShowVerticalLines(false);
		deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		deviceTable.setFillsViewportHeight(true);

		//Put table in a scroll pane to force it to display as many rows as possible.
		final JScrollPane scrollPane = new JScrollPane(deviceTable);
		scrollPane.setPreferredSize(new Dimension(300, 200));

		//Add listeners.
		buttonAdd.addActionListener(addButtonActionListener);

		buttonEdit.setEnabled(false);
		buttonEdit.addActionListener(editButtonActionListener);
		
		buttonConvert.setEnabled(false);
		buttonConvert.addActionListener(ConvertButtonActionListener);
		
		buttonDelete.setEnabled(false);
		buttonDelete.addActionListener(deleteButtonActionListener);

		deviceTable.getSelectionModel().addListSelectionListener(listSelectionListener);
		deviceTable.addMouseListener(tableMouseAdapter);

    	//Control layout for this panel.
    	setLayout(new BorderLayout());

    	final JPanel jPanel = new JPanel(new BorderLayout());
    	jPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    	jPanel.add(scrollPane, BorderLayout.CENTER);
    	add(jPanel, BorderLayout.CENTER);

    	final JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonAdd);
		buttonPanel.add(buttonEdit);
		buttonPanel.add(buttonConvert);
		buttonPanel.add(buttonDelete);
    	add(buttonPanel, BorderLayout.SOUTH);
	}
	

	
	
	//Refresh the data.
	private void refreshData() {
		//Update the device table with data.
		for (final PropertyMap propertyMap : DeviceSettings.sharedInstance().getLocalSections().values()) {
			//Each terminal section key-value map
			final List<String> rows = new ArrayList<String>();

			//Place the rows into an array list in column order.
			final String deviceTypeKey =  propertyMap.getString("SECTIONCATEGORY", null);
			final String deviceIP =  propertyMap.getString("DEVICEIP", null);
			final String devicePort =  propertyMap.getString("DEVICEPORT", null);
			final String sslMode = String.valueOf(propertyMap.hasEnabled("SSL", false));
			
			rows.add(deviceTypeKey);
			rows.add(deviceIP);
			rows.add(devicePort);
			rows.add(sslMode);
			tableModel.addRow(rows);
			validate();
		}
	}
	
	
	
	public void save() throws Exception {
	}
	

	/**
	 * Rebuilds the table from the stored sections each time the panel is shown. The rows are
	 * cleared first so they are not duplicated.
	 */
	public void setVisible(final boolean isVisible) {
		if (isVisible) {
			tableModel.deleteAllRows();
			refreshData();
		}
		
		super.setVisible(isVisible);
	}
	
	
	
	public boolean shouldDisplay() {
		return true;
	}

	
	
	/**
	 * Checks every row in order and stops at the first problem. That row is selected so the user
	 * sees which one failed.
	 */
	private void validateData() throws Exception {
		String sIP = null;
		String sPort = null;
		
		for (int i = 0; i < deviceTable.getRowCount(); ++i) {
			sIP = (String) deviceTable.getValueAt(i, DEVICE_IP_COL);
			sPort = (String) deviceTable.getValueAt(i, DEVICE_PORT_COL);
			
			if (Strings.isNullOrWhiteSpace(sIP)) {
				deviceTable.changeSelection(i, DEVICE_TYPE_COL, false, false);
				throw new Exception("Device IP is missing.");
			}	
			
			if (Strings.isNullOrWhiteSpace(sPort)) {
				deviceTable.changeSelection(i, DEVICE_TYPE_COL, false, false);
				throw new Exception("Device Port is missing.");
			}
			
			try {
				// Parsed as long, so "70000" gives the range message rather than a parse error,
				// and "abc" gives "not numeric". The range error is a plain Exception, so it
				// passes this catch untouched.
				final long lPort = Long.parseLong(sPort);
				if (1 > lPort || 65535 < lPort) {
					deviceTable.changeSelection(i, DEVICE_TYPE_COL, false, false);
					throw new Exception("Invalid port: <" + lPort + ">. The port must lie between the range 1 and 65535.");
				} 
			} catch (NumberFormatException nfe) {
				deviceTable.changeSelection(i, DEVICE_TYPE_COL, false, false);
				throw new Exception("Device port is not numeric.");
			}
		}
		
		final String[] saDeviceIDs = getAllDeviceIDs(false);
		
		//Make sure there are no dupes of the entered Device IDs.
		for (int i = 0; i < saDeviceIDs.length; ++i) {
			for (int j = 0; j < saDeviceIDs.length; ++j) {
				if (i == j) {
					continue;
				}
				
				if (saDeviceIDs[i].equals(saDeviceIDs[j])) {
					throw new Exception("Duplicate DeviceIP <" + saDeviceIDs[j] + ">");
				}
			}
		}
	}

}
