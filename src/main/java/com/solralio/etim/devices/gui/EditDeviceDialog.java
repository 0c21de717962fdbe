/*
 * Modal dialog for editing one device's network address, port and SSL flag, with a caller-supplied
 * settings panel shown in a scroll pane below those fields. The constructor builds the whole
 * layout; the caller then fills it through the setters and shows the dialog, and after it closes
 * reads isSubmitted and the getters. Update runs validateDialog, which normalises the port and
 * checks, in order, existing device properties, IP format, port range, the duplicate list and the
 * inner panel. Only when none of these throws is the dialog marked submitted and disposed. Escape
 * anywhere in the dialog clicks Cancel, through key and container listeners spread over every
 * component.
 */
package com.solralio.etim.devices.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Data;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditDeviceDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(EditDeviceDialog.class);
    private javax.swing.JLabel _lblDeviceIP;
    private javax.swing.JLabel _lblDevicePort;
    private DeviceInnerSettingsPanel _dynamicDevicePanel;
    private IPAddressJTextField _txtDeviceIP;
    private javax.swing.JTextField _txtDevicePort;
    private JCheckBox _cbSSLMode;
    private javax.swing.JScrollPane localDeviceSettings;

    private javax.swing.JButton updateButton;
    private javax.swing.JButton cancelButton;    
    /**
     * False until Update passes validation; Cancel resets it, and closing the window any other way
     * leaves it as it was.
     */
    private boolean _bSubmitted;
    private KeyAdapter _keyListener;
    private ContainerAdapter _containerListener;
    private static final long serialVersionUID = 1L;
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * IP:port keys that count as duplicates; starts as the shared empty array so
     * validateDeviceIPAndPort can loop without a null check.
     */
    private String[] _strIPPortCombinations;

    
    /**
     * The panel must be non-null, since performLayout wraps it in a scroll pane and validateDialog
     * calls validateValues on it.
     */
    public EditDeviceDialog(DeviceInnerSettingsPanel dynamicDevicePanel) {
        this._strIPPortCombinations = EMPTY_STRING_ARRAY;
        this._dynamicDevicePanel = dynamicDevicePanel;
        this.setModal(true);
        this.performLayout();
    }

    /**
     * Walks the whole component tree so a key press in any child reaches the Escape handler, and
     * puts the container listener on every container so that children added later are covered too.
     */
    private void addKeyAndContainerListenerRecursively(Component component) {
        component.addKeyListener(_keyListener);
        if (component instanceof Container) {
            Container container = (Container) component;
            container.addContainerListener(_containerListener);
            Component[] componentArray = container.getComponents();
            for (Component currentComponent : componentArray) {
                this.addKeyAndContainerListenerRecursively(currentComponent);
            }
        }
    }

    /**
     * Runs before any field is created; components added afterwards still get the listeners,
     * because adding the finished inner panel to the content pane fires componentAdded, which
     * walks its whole subtree.
     */
    private void addListeners() {
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                EditDeviceDialog.this._txtDeviceIP.requestFocusInWindow();
            }
        });
        this.addKeyListener(this._keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    cancelButton.doClick();
                }
            }
        });
        this.addContainerListener(this._containerListener = new ContainerAdapter() {

            @Override
            public void componentAdded(ContainerEvent event) {
                EditDeviceDialog.this.addKeyAndContainerListenerRecursively(event.getChild());
            }
        });
        this.addKeyAndContainerListenerRecursively(this);
    }

    /**
     * Field initialisers run before the constructor body, so this listener and
     * CancelButtonListener already exist when performLayout attaches them, even though
     * CancelButtonListener is declared further down.
     */
    private final ActionListener UpdateButtonListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            log.debug("Add/Update Optional button clicked.");
            // Disabled while validating so a second click cannot start another pass; it is enabled
            // again whether validation passes or throws.
            updateButton.setEnabled(false);
            try {
                EditDeviceDialog.this.validateDialog();
                EditDeviceDialog.this._bSubmitted = true;
                EditDeviceDialog.this.dispose();
            } catch (Exception exception) {
                log.error(exception.getMessage());
                // Each validator has already moved focus to the offending field, so after this
                // message the user lands where the input must change.
                JOptionPane.showMessageDialog(EditDeviceDialog.this.getParent(), exception.getMessage(), null, JOptionPane.ERROR_MESSAGE);
            }
            updateButton.setEnabled(true);
        }
    };

    /**
     * The four octets are read as one dotted string, trimmed, then passed through
     * Data.toIPAddress.
     */
    public String getDeviceIP() {
        return Data.toIPAddress( this._txtDeviceIP.getIPAddress().trim());
    }

    /**
     * Normalises through Integer, e.g. "09001" becomes "9001"; text that is not an int is returned
     * trimmed but otherwise unchanged and only logged.
     */
    public String getDevicePort() {
        String deviceport = this._txtDevicePort.getText().trim();
        try {
            deviceport = String.valueOf(Integer.parseInt(deviceport));
        } catch(NumberFormatException ne) {
            log.error("error while parsing device port: ", ne);
        }
        return deviceport;
    }

    protected DeviceInnerSettingsPanel getInnerPanel() {
        return this._dynamicDevicePanel;
    }

    public boolean isSSLModeOn() {
        return this._cbSSLMode.isSelected();
    }

    public boolean isSubmitted() {
        return this._bSubmitted;
    }

    private void performLayout() {
        this.addListeners();
        this._txtDeviceIP = new IPAddressJTextField();
        this._txtDeviceIP.setToolTipText("Enter Device IP");
        
        // Pre-filled with 9001 below, so an untouched dialog submits that port.
        this._txtDevicePort = new BasicJTextField(17);
        this._txtDevicePort.setBackground(SwingTools.getDefaultColor());
        this._txtDevicePort.setToolTipText("Enter Device Port");
        this._lblDeviceIP = new JLabel("** Device IP:");
        this._lblDevicePort = new JLabel("** Device Port:");
        this._lblDeviceIP.setLabelFor(this._txtDeviceIP);
        this._lblDeviceIP.setDisplayedMnemonic('E');
        this._lblDevicePort.setLabelFor(this._txtDevicePort);
        this._txtDevicePort.setText(Integer.toString(9001));
        this._lblDevicePort.setDisplayedMnemonic('P');
        this._cbSSLMode = new JCheckBox("SSL Enabled");
        this.localDeviceSettings = new JScrollPane(this._dynamicDevicePanel);
        this.localDeviceSettings.setBorder(new EmptyBorder(10, 2, 10, 2));
        this.localDeviceSettings.setPreferredSize(new Dimension(450, 300));
        this.updateButton = new javax.swing.JButton();
        this.updateButton.setText("Update");
        this.updateButton.setMnemonic('U');
        this.updateButton.setPreferredSize(new Dimension(85, 25));
        this.updateButton.addActionListener(this.UpdateButtonListener);
        this.cancelButton = new javax.swing.JButton("Cancel");
        this.cancelButton.setPreferredSize(new Dimension(85, 25));
        this.cancelButton.setMnemonic('c');
        this.cancelButton.addActionListener(this.CancelButtonListener);
        this.setTitle("Edit Device Settings");
        JPanel innerPanel = new JPanel(new BorderLayout());
        JPanel channelInnerPanel = new JPanel(new GridBagLayout());
        channelInnerPanel.setBorder(new TitledBorder("Network Settings"));
        channelInnerPanel.add(this._lblDeviceIP, GridBags.getConstraints(0, 1, false));
        channelInnerPanel.add(this._txtDeviceIP, GridBags.getConstraints(1, 1, true));
        channelInnerPanel.add(this._lblDevicePort, GridBags.getConstraints(0, 2, false));
        channelInnerPanel.add(this._txtDevicePort, GridBags.getConstraints(1, 2, true));
        channelInnerPanel.add(_cbSSLMode, GridBags.getConstraints(1, 3, true));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(this.updateButton);
        buttonPanel.add(this.cancelButton);
        JPanel buttonBar = new JPanel(new BorderLayout());
        buttonBar.add(new JSeparator(), BorderLayout.NORTH);
        buttonBar.add(buttonPanel, BorderLayout.CENTER);
        innerPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        innerPanel.add(channelInnerPanel, BorderLayout.NORTH);
        innerPanel.add(this.localDeviceSettings, BorderLayout.CENTER);
        innerPanel.add(buttonBar, BorderLayout.SOUTH);
        this.getContentPane().add(innerPanel);
        // Enter anywhere in the dialog triggers Update through the root pane's default button.
        this.getRootPane().setDefaultButton(this.updateButton);
        this.setResizable(false);
    }

    public void setDeviceIP(String deviceIP) {
        this._txtDeviceIP.setIPAddress(deviceIP);
    }

    /**
     * A null array is ignored and the previous list is kept.
     */
    public void setDeviceIPPortCombinations(String[] strIPPortCombinations) {
        if (null != strIPPortCombinations) {
            this._strIPPortCombinations = strIPPortCombinations;
        }
    }

    public void setDevicePort(String devicePort) {
        this._txtDevicePort.setText(devicePort);
    }

    /**
     * Also ignores an empty array, so an empty argument never replaces an earlier non-empty list.
     */
    public void setIPPortCombinations(String[] strIPPortCombinations) {
        if (null != strIPPortCombinations && strIPPortCombinations.length > 0) {
            this.setDeviceIPPortCombinations(strIPPortCombinations);
        }
    }

    public void setSSLMode(boolean sslMode) {
        this._cbSSLMode.setSelected(sslMode);
    }

    /**
     * Expects exactly four dot-separated parts; split drops trailing empty strings, so "10.0.0."
     * yields three parts and is rejected. An empty middle part such as "10..0.1" makes
     * Integer.parseInt throw NumberFormatException, which reaches the Update handler like the
     * other errors. The first octet must be at least 1, and any octet above 255 is rejected.
     */
    protected void validateDeviceIP(String deviceIP) throws Exception {
        if (0 == deviceIP.length()) {
            this._txtDeviceIP.requestFocusInWindow();
            throw new Exception("Device IP is empty, please enter.");
        }
        String[] parts = deviceIP.split( "\\.");
        if (parts.length != 4) {
            this._txtDeviceIP.requestFocusInWindow();
            throw new Exception("Invalid Device IP, please enter valid Device IP.");
        }
        for (int j = 0; j < parts.length; j++) {
            int octet = Integer.parseInt(parts[j]);
            if ((j == 0) && (octet < 1)) {
                this._txtDeviceIP.requestFocusInWindow();
                throw new Exception("Invalid Device IP, please enter valid Device IP.");
            }
            if (octet > 255) {
                this._txtDeviceIP.requestFocusInWindow();
                throw new Exception("Invalid Device IP, please enter valid Device IP.");
            }
        }
    }

    protected void validateDeviceIPAndPort(String strIPAndPort) throws Exception {
        for (String currentIPAndPort : this._strIPPortCombinations) {
            if (currentIPAndPort.equals(strIPAndPort)) {
                this._txtDeviceIP.requestFocusInWindow();
                throw new Exception("Duplicate <" + strIPAndPort + ">");
            }
        }
    }

    protected void validateDevicePort(String devicePort) throws Exception {
        if (0 == devicePort.length()) {
            this._txtDevicePort.requestFocusInWindow();
            throw new Exception("Device Port is empty, please enter");
        }
        try {
            // Parsed as long so that digits too large for an int, e.g. "99999999999", give the
            // range message rather than "must be numeric".
            long port = Long.parseLong(devicePort);
            if ((port < 1) || (port > 65535)) {
                this._txtDevicePort.requestFocusInWindow();
                // This exception is not a NumberFormatException, so the catch below lets it
                // through with its own message.
                throw new Exception("Port should be a valid number between 1 and 65535");
            }
        } catch (NumberFormatException e) {
            this._txtDevicePort.requestFocusInWindow();
            throw new Exception("Port must be numeric");
        }
    }
    
    private final ActionListener CancelButtonListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            log.debug("Cancel button clicked.");
            EditDeviceDialog.this._bSubmitted = false;
            EditDeviceDialog.this.dispose();
        }
    };

    /**
     * The port is normalised exactly as getDevicePort does it, so "09001" and "9001" build the
     * same "ip:port" key for both duplicate checks.
     */
    private void validateDialog() throws Exception {
        String strDevicePort;
        String strDeviceIP = this.getDeviceIP();
        strDevicePort = this._txtDevicePort.getText().trim();
        try {
            strDevicePort = String.valueOf(Integer.parseInt(strDevicePort));
        } catch(NumberFormatException ne) {
            log.error("error while parsing device port: ", ne);
        }
        
        // Checked before format validation, so an existing key is reported even when it would also
        // fail the IP or port checks.
        if (DeviceSettings.sharedInstance().hasLocalProperties(strDeviceIP + ":" + strDevicePort)) {
            this._txtDeviceIP.requestFocusInWindow();
            throw new Exception(String.format("The Device IP < %s > and Device Port < %s >  you have entered already exists, please enter a different Device IP and Device Port.", strDeviceIP, strDevicePort));
        }
        this.validateDeviceIP(strDeviceIP);
        this.validateDevicePort(strDevicePort);
        this.validateDeviceIPAndPort(strDeviceIP + ":" + strDevicePort);

        // The inner panel is checked last, only once the network fields have passed.
        _dynamicDevicePanel.validateValues();
    }
}
