package com.solralio.etim.devices.gui;

import com.solralio.commons.gui.components.BasicJTextArea;
import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Data;
import com.solralio.etim.devices.Device;
import com.solralio.etim.devices.DeviceAction;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.payment.AccountSettings;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.ResultCode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This UI panel implements a Device Test UI that allows for easily performing
 * operations against a device.
 */
public class DeviceTestPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = LoggerFactory.getLogger(DeviceTestPanel.class);
    
    private String ipAddress;
    private int tcpPort;
    private int blockTimeout;

    // UI Components
    private JButton submitButton;
    private JComboBox deviceTypesBox;
    private BasicJTextField ipAddressField;
    private BasicJTextField tcpPortField;
    private JCheckBox sslCheckbox;
    private BasicJTextField blockTimeoutField;
    private JTextArea responseArea;
    private JList actions;

    // listener class
    private final ActionListener submitButtonActionListener = new ActionListener()
    {
        /**
         * This method performs validation and then submits the selected action
         * to the device.
         */
        @Override
        public void actionPerformed(ActionEvent ae)
        {
            if(validateParameters())
            {
                log.debug("Processing Selected Command");
                // the device may take its time: keep the window responsive
                submitButton.setEnabled(false);
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            processSelectedCommand();
                        }
                        finally
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    submitButton.setEnabled(true);
                                }
                            });
                        }
                    }
                }, "DeviceTest@" + hashCode()).start();
            }
        }
    };

    /**
     * Creates the UI and wires events.
     */
    public DeviceTestPanel()
    {
        try
        {
            DeviceTypeSettings.sharedInstance().load(new File("./props/devicetype.properties"));
        }
        catch (final ETIMException e)
        {
            log.error("error occurred: ", e);
        }

        log.debug("initializing Test Panel");
        performLayout();
        log.debug("initialized UI Components");
        log.debug("Layed Out UI Components");

        this.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent ce)
            {
                getRootPane().setDefaultButton(submitButton);
                ipAddressField.requestFocusInWindow();
            }
        });
        log.debug("Added Listener");
    }

    /**
     * Layout all the UI components
     */
    private void performLayout()
    {
        this.setFocusCycleRoot(true);

        ipAddressField = new BasicJTextField(10);
        tcpPortField = new BasicJTextField(10);
        tcpPortField.setColumns(5);
        tcpPortField.setText("9001");
        blockTimeoutField = new BasicJTextField(10);
        blockTimeoutField.setColumns(4);
        blockTimeoutField.setText("180");

        submitButton = new JButton("Test Device");
        submitButton.setMnemonic('c');
        submitButton.setPreferredSize(new Dimension(120, 25));
        sslCheckbox = new JCheckBox("Use SSL");

        responseArea = new BasicJTextArea();
        responseArea.setRows(5);
        responseArea.setFont(new Font("monospaced", Font.PLAIN, 11));
        responseArea.setLineWrap(true);
        responseArea.setEditable(false);
        
        actions = new JList(DeviceCommands.values());
        actions.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        if (actions.getModel().getSize() > 0)
        {
            actions.setSelectedIndex(0);
        }

        // Let's wire the button to the actionListener defined earlier
        submitButton.addActionListener(submitButtonActionListener);

        deviceTypesBox = new JComboBox();
        for (String devType : DeviceTypeSettings.getAllDeviceTypes())
        {
            deviceTypesBox.addItem(devType);
        }
        if(deviceTypesBox.getItemCount() > 0)
        {
            deviceTypesBox.setSelectedIndex(deviceTypesBox.getItemCount() - 1);
        }

        JScrollPane logPane = new JScrollPane(responseArea);
        logPane.setBorder(new TitledBorder(new LineBorder(new Color(128, 128, 128), 1, true), "Log", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        JPanel connectionPanel = new JPanel();
        connectionPanel.setBorder(new TitledBorder(null, "Connection Information", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        connectionPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 7, 5));
        connectionPanel.add(new JLabel("Device Type"));
        connectionPanel.add(deviceTypesBox);
        connectionPanel.add(new JLabel("Device IP"));
        connectionPanel.add(ipAddressField);
        connectionPanel.add(new JLabel("Device Port"));
        connectionPanel.add(tcpPortField);
        connectionPanel.add(new JLabel("Read Block Timeout (s)"));
        connectionPanel.add(blockTimeoutField);
        connectionPanel.add(sslCheckbox);
        
        JScrollPane actionsPane = new JScrollPane(actions);
        actionsPane.setPreferredSize(new Dimension(160, 130));
        actionsPane.setMinimumSize(new Dimension(150, 23));
        actionsPane.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 5), 
                new TitledBorder(new LineBorder(new Color(128, 128, 128), 1, true), "Actions", TitledBorder.LEADING, TitledBorder.TOP, null, null)));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 0));
        mainPanel.add(actionsPane, BorderLayout.WEST);
        mainPanel.add(logPane, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(submitButton);
        
        this.setLayout(new BorderLayout());
        this.setBorder(new EmptyBorder(0, 5, 0, 5));
        this.add(connectionPanel, BorderLayout.NORTH);
        this.add(mainPanel, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Process the selected action from the UI
     */
    private void processSelectedCommand()
    {
        if(actions.getModel().getSize() >= 1 && actions.getSelectedIndex() >= 0)
        {
            responseArea.setText("");

            DeviceCommands selectedAction = (DeviceCommands) actions.getSelectedValue();
            responseArea.append(String.format("Command selected: %s%n", selectedAction.desc));

            PropertyMap request = new PropertyMap();
            Device dev = null;
            String sDevType = null;
            try
            {
                sDevType = deviceTypesBox.getModel().getSelectedItem().toString();
                PropertyMap deviceType = DeviceTypeSettings.getDefaultValues(sDevType);
                if (null != deviceType)
                {
                    deviceType.putString("DEVICEID", Data.toIPAddress(ipAddress) + ":" + tcpPort);
                    deviceType.putString("DEVICEIP", ipAddress);
                    deviceType.put("DEVICEPORT", tcpPort);
                    deviceType.putString("DEVICETYPE", sDevType);
                    deviceType.put("SSL", sslCheckbox.isSelected());
                    deviceType.put("BLOCK_TIMEOUT", blockTimeout);
                    dev = (Device) Class.forName(deviceType.getString("DEVICE_CLASS", "")).newInstance();
                    dev.setSettings(deviceType);

                    PropertyMap settings = dev.getSettings();
                    
                    responseArea.append("Connecting to " + ipAddress + ":" + tcpPort + "... ");
                    dev.connect();
                    responseArea.append("OK\n");

                    responseArea.append("Executing command... ");
                    switch(selectedAction)
                    {
                    case CardSwipe:
                        if (!settings.hasEnabled("CARD_SWIPE_CAPABLE", true))
                        {
                            throw new ETIMException(ResultCode.UNSUPPORTED_COMMAND);
                        }
                        dev.performAction(request, DeviceAction.TrackData);
                        break;
                    case CashbackYesNo:
                        dev.performAction(request, DeviceAction.ConfirmCashback);
                        break;
                    case CashbackCardholder:
                        settings.putString("DEBITCASHBACKENTRYMODE", AccountSettings.Cashback.CARDHOLDER.toString());
                        settings.putString("DEBITMAXCASHBACKAMOUNT", "100.00");
                        request.putString("TRANS_AMOUNT", "1.00");
                        request.putString("PAYMENT_TYPE", "DEBIT");
                        dev.performAction(request, DeviceAction.CashbackCardholder);
                        break;
                    case CashbackPreconfig:
                        settings.putString("DEBITCASHBACKENTRYMODE", AccountSettings.Cashback.PRE_CONFIGURED.toString());
                        settings.putString("DEBITPRECONFIGCASHBACK1", "20.00");
                        settings.putString("DEBITPRECONFIGCASHBACK2", "25.00");
                        settings.putString("DEBITPRECONFIGCASHBACK3", "50.00");
                        settings.putString("DEBITPRECONFIGCASHBACK4", "75.00");
                        settings.putString("DEBITPRECONFIGCASHBACK5", "100.00");
                        request.putString("TRANS_AMOUNT", "1.00");
                        request.putString("PAYMENT_TYPE", "DEBIT");
                        dev.performAction(request, DeviceAction.CashbackPreConfig);
                        break;
                    case ConfirmAmount:
                        request.putString("TRANS_AMOUNT", "1.00");
                        dev.performAction(request, DeviceAction.ConfirmAmount);
                        break;
                    case DeviceInfo:
                        dev.performAction(request, DeviceAction.DeviceInfo);
                        break;
                    case DeviceVariables:
                        request.putString("VARIABLES", "3des,autoled,badmagreadmsgbox,bd,cp,debug,dukptengine,formnameinevent,fs,ftpfile,ftphost,ftpport,ftppwd,ftpuser,logsize,mk,multipay,pinto,pnul,prot,retryto,rsapad,sendstartupmsg,server,sigblk,sigcapanimctrl,sigend,ssl_client_auth,ssl_tcp_calist,ssl_tcp_certfile,ssl_tcplib,ssl_verify_level,ssto,stp1,stp2,tcpip_floating_session_mode,tprctm,trkdlm,ver,zr,zx,");
                        dev.performAction(request, DeviceAction.DeviceVariables);
                        break;
                    case EBTType:
                        dev.performAction(request, DeviceAction.EBTType);
                        break;
                    case PIN:
                        request.putString("ACCT_NUM", "5454545454545454");
                        dev.performAction(request, DeviceAction.PIN);
                        break;
                    case PostalCode:
                        dev.performAction(request, DeviceAction.PostalCode);
                        break;
                    case ManualCardEntry:
                        dev.performAction(request, DeviceAction.ManualCardEntry);
                        break;
                    case ManualCardEntryVSP:
                        dev.performAction(request, DeviceAction.ManualCardEntryVsp);
                        break;
                    case PaymentType:
                        settings.put("PAYMENT_TYPES", "CREDIT,DEBIT,EBT,GIFT");
                        dev.performAction(request, DeviceAction.PaymentType);
                        break;
                    case Reset:
                        dev.performAction(request, DeviceAction.Reset);
                        break;
                    case SignatureCapture:
                        if (!settings.hasEnabled("SIGNATURE_CAPABLE", false))
                        {
                            throw new ETIMException(ResultCode.UNSUPPORTED_COMMAND);
                        }
                        dev.performAction(request, DeviceAction.Signature);
                        break;
                    case ShowSignatureUpload:
                        if (!settings.hasEnabled("SIGNATURE_CAPABLE", false))
                        {
                            throw new ETIMException(ResultCode.UNSUPPORTED_COMMAND);
                        }
                        dev.performAction(request, DeviceAction.ShowSignatureUpload);
                        break;
                    case ShowInitial:
                        dev.performAction(request, DeviceAction.ShowInitial);
                        break;
                    case ShowProgress:
                        dev.performAction(request, DeviceAction.ShowProgress);
                        break;
                    case ShowResult:
                        dev.performAction(request, DeviceAction.ShowResult);
                        break;
                    case ShowShutdown:
                        dev.performAction(request, DeviceAction.ShowShutdown);
                        break;
                    default:
                        throw new ETIMException("Unknown option");
                    }

                    responseArea.append("Result Data: " + request.toString(false) + "\n\n");
                }
                else
                {
                    throw new ETIMException("Could not find device type");
                }
                
            }
            catch(Throwable t)
            {
                log.debug("Error: "+t);
                responseArea.append("Error: " + t + "\n");
            }
            finally
            {
                if(dev != null)
                {
                    try {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e1)
                        {
                            // Ignore and continue
                        }
                        log.debug("Disconnecting...");
                        responseArea.append("Disconnecting... ");
                        dev.disconnect();
                        log.debug("Disconnected");
                        responseArea.append("OK\n");
                    }
                    catch (ETIMException e)
                    {
                        log.debug("Error: "+e);
                        responseArea.append("Error: " + e + "\n");
                    }
                }
            }                
        }
        else
        {
            log.info("no action selected.. skipping");
        }
    }

    /**
     * Validates the data inputs from the UI
     * 
     * @return true if all inputs are valid, otherwise false
     */
    private boolean validateParameters()
    {
        String ipStr = ipAddressField.getText().trim();
        String portStr = tcpPortField.getText().trim();
        String timeoutStr = blockTimeoutField.getText().trim();

        String errorMsg = "";
        if (ipStr.equals(""))
        {
            errorMsg = "IP Address can't be empty";
            javax.swing.JOptionPane.showMessageDialog(this, errorMsg, null,javax.swing.JOptionPane.ERROR_MESSAGE);

            ipAddressField.requestFocusInWindow();
            return false;
        }
        else if (portStr.equals(""))
        {
            errorMsg = "Port Number can't be empty";
            javax.swing.JOptionPane.showMessageDialog(this, errorMsg, null,javax.swing.JOptionPane.ERROR_MESSAGE);

            tcpPortField.requestFocusInWindow();
            return false;
        }
        else if (timeoutStr.equals(""))
        {
            errorMsg = "Connection Timeout can't be empty";
            javax.swing.JOptionPane.showMessageDialog(this, errorMsg, null,javax.swing.JOptionPane.ERROR_MESSAGE);

            blockTimeoutField.requestFocusInWindow();
            return false;
        }

        ipAddress = ipStr;
        tcpPort = 0;
        
        try
        {
            tcpPort = Integer.parseInt(portStr);
 
        }
        catch (NumberFormatException ex)
        {
            errorMsg = "Port number is invalid";
            javax.swing.JOptionPane.showMessageDialog(this, errorMsg, null,javax.swing.JOptionPane.ERROR_MESSAGE);

            tcpPortField.requestFocusInWindow();
            return false;
        }

        try
        {
            blockTimeout = Integer.parseInt(timeoutStr);
        }
        catch (NumberFormatException ex)
        {
            errorMsg = "Block Timeout is invalid";
            javax.swing.JOptionPane.showMessageDialog(this, errorMsg, null,javax.swing.JOptionPane.ERROR_MESSAGE);

            blockTimeoutField.requestFocusInWindow();
            return false;
        }

        return true;
    }

    /**
     * This enum contains a list of commands that may be run.
     */
    private enum DeviceCommands
    {
        CardSwipe("SWIPE", "Card Swipe"),
        CashbackYesNo("CASHBACK", "Cashback Yes/No"),
        CashbackCardholder("CASHBACK", "Cashback Cardholder"),
        CashbackPreconfig("CASHBACK", "Cashback Preconfig"),
        ConfirmAmount("CONFIRM_AMOUNT", "Confirm Amount"),
        DeviceInfo("INFO", "Device Information"),
        DeviceVariables("VARIABLES", "Device Variables"),
        EBTType("EBT_TYPE", "EBT Type"),
        PIN("PIN", "Enter PIN"),
        PostalCode("CUSTOMER_ZIP", "Enter Postal Code"),
        ManualCardEntry("MANUAL_ENTER_VSP", "eTIM manual entry"),
        ManualCardEntryVSP("MANUAL_ENTER", "VSP manual entry"),
        PaymentType("PAYMENT_TYPE", "Payment Type"),
        Reset("RESET", "Reset Device State"),
        SignatureCapture("SIGNATURE", "Signature Capture"),
        ShowSignatureUpload("SHOW_SIGNATURE_UPLOAD", "Show Signature Upload"),
        ShowInitial("SHOW_INITIAL", "Show Initial"),
        ShowProgress("SHOW_PROGRESS", "Show Progress"),
        ShowResult("SHOW_RESULT", "Show Result"),
        ShowShutdown("SHOW_SHUTDOWN", "Show Shutdown");
        
        public final String command;
        public final String desc;

        /**
         * Constructor
         *
         * @param command the command identifier
         * @param desc the text shown in the list
         */
        private DeviceCommands(String command, String desc)
        {
            this.command = command;
            this.desc = desc;
        }
        
        @Override
        public String toString()
        {
            return desc;
        }
    }
}
