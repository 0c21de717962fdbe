/*
 * Builds a Swing panel that edits a device's card-swipe, application and signature settings and
 * reports only the entries that differ from an effective baseline. initialize must run first: it
 * records the global flag, fills defaultProperties and creates every field and sub-panel.
 * setValues then rebuilds globalProperties as the baseline (defaults, plus inherited values when
 * not global) and loads the fields from a stored map. getValues compares each field against that
 * same baseline and returns a map holding only overridden keys. validateValues range-checks the
 * integer fields before the values are accepted.
 */
package com.solralio.etim.formagent.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Strings;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.devices.gui.DeviceInnerSettingsPanel;
import com.solralio.etim.devices.gui.PaymentTypesPanel;
import com.solralio.etim.formagent.SettingsConstants;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings Panel for the device settings of a FormAgent device.
 */
public final class FormAgentSettingsPanel extends DeviceInnerSettingsPanel {

    /**
     * Extra first combo choice, offered only when the panel is not global, meaning that
     * VSP_ENABLED is left unset so the inherited value applies.
     */
    private static final String USE_GLOBAL = "(use global)";

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(FormAgentSettingsPanel.class);

    private JComboBox vspCheckbox;

    private JTextField blockTimeoutField;

    private JTextField resultTimeoutField;

    private JTextField maxBadCardSwipesField;

    private JTextField track1StartSentinelField;

    private JTextField track1FormatCodeField;

    private JTextField track1EndSentinelField;

    private JTextField track1AccountSeparatorField;

    private JTextField track1NameSeparatorField;

    private JTextField track2StartSentinelField;

    private JTextField track2EndSentinelField;

    private JTextField track2AccountSeparatorField;

    private JTextField signatureStartXField;

    private JTextField signatureEndXField;

    private JTextField signatureStartYField;

    private JTextField agreementTitleField;

    private JTextField agreementTextField;

    private JTextField signatureEndYField;

    private PaymentTypesPanel paymentTypePanel;

    /**
     * Set by initialize; it decides whether the VSP combo offers USE_GLOBAL and whether inherited
     * values join the baseline.
     */
    private boolean global;

    /**
     * Built-in defaults filled once by initialize; setValues copies them into globalProperties
     * each time it runs.
     */
    private final PropertyMap defaultProperties = new PropertyMap();

    /**
     * Effective baseline that getValues compares against and that supplies fallbacks in setValues;
     * it stays empty until setValues first runs.
     */
    private final PropertyMap globalProperties = new PropertyMap();

    /**
     * Parses text as a decimal int and returns defaultValue on any parse failure. For example "12"
     * gives 12, while "", "abc" or "1.5" give defaultValue unchanged.
     */
    private static int getIntegerOrDefault(String text, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // nothing to do
        }
        return defaultValue;
    }

    private JPanel getCardSwipeOptions() {
        // In global mode only true/false can be picked; a device panel can also defer to the
        // inherited value.
        String[] choices = global ? new String[]{ "true", "false" } : new String[]{ USE_GLOBAL, "true", "false" };
        vspCheckbox = new JComboBox(choices);
        vspCheckbox.setToolTipText("Select VSP Enabled.");
        if(global){
            // On the first initialize globalProperties is still empty, so hasEnabled falls back to
            // its false argument; setValues reselects the item later.
            vspCheckbox.setSelectedItem(globalProperties.hasEnabled("VSP_ENABLED",false));
        }
        maxBadCardSwipesField = new BasicJTextField();
        maxBadCardSwipesField.setToolTipText("Maximum amount of times a card swipe can fail.");
        track1StartSentinelField = new BasicJTextField();
        track1StartSentinelField.setToolTipText("Enter Track1 Start Sentinel.");
        track1FormatCodeField = new BasicJTextField();
        track1FormatCodeField.setToolTipText("Enter Track1 Format Code.");
        track1EndSentinelField = new BasicJTextField();
        track1EndSentinelField.setToolTipText("Enter Track1 End Sentinel.");
        track1AccountSeparatorField = new BasicJTextField();
        track1AccountSeparatorField.setToolTipText("Enter Track1 Account Number Separator.");
        track1NameSeparatorField = new BasicJTextField();
        track1NameSeparatorField.setToolTipText("Enter Track1 Card Holder Name Separator.");
        track2StartSentinelField = new BasicJTextField();
        track2StartSentinelField.setToolTipText("Enter Track2 Start Sentinel.");
        track2EndSentinelField = new BasicJTextField();
        track2EndSentinelField.setToolTipText("Enter Track2 End Sentinel.");
        track2AccountSeparatorField = new BasicJTextField();
        track2AccountSeparatorField.setToolTipText("Enter Track2 Account Number Separator.");
        TitledBorder border = BorderFactory
                .createTitledBorder(new TitledBorder(""), "Card Swipe Settings", TitledBorder.LEADING, TitledBorder.TOP);
        border.setTitleColor(Color.BLUE);
        // GridLayout with zero rows and two columns puts each label in the left column and its
        // field in the right, adding a row for every pair.
        JPanel panel = new JPanel(new GridLayout(0, 2, 7, 4));
        panel.setBorder(border);
        panel.add(new JLabel("VSP Enabled: "));
        panel.add(vspCheckbox);
        panel.add(new JLabel("Max Bad Card Swipes: "));
        panel.add(maxBadCardSwipesField);
        panel.add(new JLabel("Track1 Start Sentinel: "));
        panel.add(track1StartSentinelField);
        panel.add(new JLabel("Track1 Format Code: "));
        panel.add(track1FormatCodeField);
        panel.add(new JLabel("Track1 End Sentinel: "));
        panel.add(track1EndSentinelField);
        panel.add(new JLabel("Track1 Account Separator: "));
        panel.add(track1AccountSeparatorField);
        panel.add(new JLabel("Track1 Cardholder Separator: "));
        panel.add(track1NameSeparatorField);
        panel.add(new JLabel("Track2 Start Sentinel: "));
        panel.add(track2StartSentinelField);
        panel.add(new JLabel("Track2 End Sentinel: "));
        panel.add(track2EndSentinelField);
        panel.add(new JLabel("Track2 Account Separator: "));
        panel.add(track2AccountSeparatorField);
        return panel;
    }

    private JPanel getDeviceApplicationSettings() {
        paymentTypePanel = new PaymentTypesPanel();
        // At initialize time globalProperties is empty, so the fallback "" is used here; setValues
        // later loads the real payment types.
        paymentTypePanel.setValue(globalProperties.getString("PAYMENT_TYPES", ""));
        agreementTextField = new BasicJTextField();
        agreementTitleField = new BasicJTextField();
        resultTimeoutField = new BasicJTextField();
        resultTimeoutField.setToolTipText("Enter the maximum time to display the result on the device.");
        blockTimeoutField = new BasicJTextField();
        blockTimeoutField.setToolTipText("Enter the maximum time to wait for a single device response");
        TitledBorder border = BorderFactory
                .createTitledBorder(new TitledBorder(""), "Device Application Settings", TitledBorder.LEADING,
                        TitledBorder.TOP);
        border.setTitleColor(Color.BLUE);
        JPanel panel = new JPanel(new GridLayout(0, 2, 7, 4));
        panel.add(new JLabel("Show Result Timeout: "));
        panel.add(resultTimeoutField);
        panel.add(new JLabel("Read Block Timeout: "));
        panel.add(blockTimeoutField);
        panel.add(new JLabel("Agreement Title: "));
        panel.add(agreementTitleField);
        panel.add(new JLabel("Agreement Clause: "));
        panel.add(agreementTextField);
        panel.setBorder(border);
        //Prompt for payment type
        panel.add(new JLabel("Prompt for Payment Type:"), GridBags.getConstraints(0, 2, false));
        panel.add(paymentTypePanel, GridBags.getConstraints(1, 2, true, true));
        return panel;
    }

    private JPanel getSignatureOptionsPanel() {
        signatureStartXField = new BasicJTextField();
        signatureStartXField.setToolTipText("Enter Signature Box Start X Co-ordinates");
        // Like the other three coordinate fields, this starts with the baseline value, or "" if
        // the key is absent; setValues only replaces it when the stored value differs.
        signatureStartXField.setText(globalProperties.getString("SIGN_BOX_START_X_COORDINATES", ""));
        signatureEndXField = new BasicJTextField();
        signatureEndXField.setToolTipText("Enter Signature Box End X Co-ordinates");
        signatureEndXField.setText(globalProperties.getString("SIGN_BOX_END_X_COORDINATES", ""));
        signatureStartYField = new BasicJTextField();
        signatureStartYField.setToolTipText("Enter Signature Box Start Y Co-ordinates");
        signatureStartYField.setText(globalProperties.getString("SIGN_BOX_START_Y_COORDINATES", ""));
        signatureEndYField = new BasicJTextField();
        signatureEndYField.setToolTipText("Enter Signature Box End Y Co-ordinates");
        signatureEndYField.setText(globalProperties.getString("SIGN_BOX_END_Y_COORDINATES", ""));
        TitledBorder border = BorderFactory
                .createTitledBorder(new TitledBorder(""), "Signature Settings", TitledBorder.LEADING, TitledBorder.TOP);
        border.setTitleColor(Color.BLUE);
        JPanel panel = new JPanel(new GridLayout(0, 2, 7, 4));
        panel.setBorder(border);
        panel.add(new JLabel("Start X Co-ordinates:"));
        panel.add(signatureStartXField);
        panel.add(new JLabel("Start Y Co-ordinates:"));
        panel.add(signatureStartYField);
        panel.add(new JLabel("End X Co-ordinates:"));
        panel.add(signatureEndXField);
        panel.add(new JLabel("End Y Co-ordinates:"));
        panel.add(signatureEndYField);
        // Visibility follows defaultProperties, so the section shows only if the device type's
        // defaults merged in initialize set SIGNATURE_CAPABLE; the generic default is false.
        panel.setVisible(defaultProperties.hasEnabled("SIGNATURE_CAPABLE",false));
        return panel;
    }

    @Override
    public PropertyMap getValues() {
        // Result map holds only overrides; keys whose value matches the baseline or is blank are
        // left out.
        PropertyMap map = new PropertyMap();
        if(global) {
            // Global mode stores VSP_ENABLED only when "true" is selected; picking "false" leaves
            // the key out.
            boolean vspEnabled = "true".equals(vspCheckbox.getSelectedItem());
            if(false != vspEnabled) {
                map.putString("VSP_ENABLED", Boolean.toString(vspEnabled));
            }
        } else {
            // For local device, it tries to get global state or undefined state
            String selectedItem = (String)vspCheckbox.getSelectedItem();
            // USE_GLOBAL leaves the key out so the inherited value applies; otherwise the choice
            // is stored as a Boolean object.
            if(!selectedItem.equalsIgnoreCase(USE_GLOBAL)) {
                map.put("VSP_ENABLED", Boolean.valueOf(Boolean.parseBoolean(selectedItem)));
            }
        }
        // An unparsable field falls back to the baseline, so it matches and is not stored. For
        // example, with a baseline of 20, "abc" gives 20 and nothing is stored, while "30" stores
        // "30".
        final int resultShowDuration =
                getIntegerOrDefault(resultTimeoutField.getText(), globalProperties.getInteger("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT));
        if(globalProperties.getInteger("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT) != resultShowDuration) {
            map.putString("RESULT_SHOW_TIMEOUT", Integer.toString(resultShowDuration));
        }
        final int readBlockTimeout =
                getIntegerOrDefault(blockTimeoutField.getText(), globalProperties.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT));
        if(globalProperties.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT) != readBlockTimeout) {
            map.putString("BLOCK_TIMEOUT", Integer.toString(readBlockTimeout));
        }
        // Same override rule as the two timeouts: only a parsed count that differs from the
        // baseline is stored, written back as a decimal string.
        final int maxBadSwipesCount = getIntegerOrDefault(maxBadCardSwipesField.getText(),
                globalProperties.getInteger("MAXBADSWIPECOUNT", DeviceSettings.MAXBADSWIPECOUNT_DEFAULT));
        if(globalProperties.getInteger("MAXBADSWIPECOUNT", DeviceSettings.MAXBADSWIPECOUNT_DEFAULT) != maxBadSwipesCount) {
            map.putString("MAXBADSWIPECOUNT", Integer.toString(maxBadSwipesCount));
        }
        addNonDefaultTextValues(map, "TRACK1_ACCOUNT_NUMBER_SEPARATOR", track1AccountSeparatorField);
        addNonDefaultTextValues(map, "TRACK1_FORMAT_CODE", track1FormatCodeField);
        addNonDefaultTextValues(map, "TRACK1_CARD_HOLDER_NAME_SEPARATOR", track1NameSeparatorField);
        addNonDefaultTextValues(map, "TRACK1_END_SENTINEL", track1EndSentinelField);
        addNonDefaultTextValues(map, "TRACK1_START_SENTINEL", track1StartSentinelField);
        addNonDefaultTextValues(map, "TRACK2_ACCOUNT_NUMBER_SEPARATOR", track2AccountSeparatorField);
        addNonDefaultTextValues(map, "TRACK2_END_SENTINEL", track2EndSentinelField);
        addNonDefaultTextValues(map, "TRACK2_START_SENTINEL", track2StartSentinelField);
        addNonDefaultTextValues(map, "AGREEMENT_TITLE", agreementTitleField);
        addNonDefaultTextValues(map, "AGREEMENT_CLAUSE", agreementTextField);
        // Coordinates are saved only when the baseline marks the device as signature-capable,
        // which matches the check that decides whether setValues loads them.
        if(globalProperties.hasEnabled("SIGNATURE_CAPABLE",false)){
            addNonDefaultTextValues(map, "SIGN_BOX_START_X_COORDINATES", signatureStartXField);
            addNonDefaultTextValues(map, "SIGN_BOX_END_X_COORDINATES", signatureEndXField);
            addNonDefaultTextValues(map, "SIGN_BOX_START_Y_COORDINATES", signatureStartYField);
            addNonDefaultTextValues(map, "SIGN_BOX_END_Y_COORDINATES", signatureEndYField);
        }
        String globalPaymentTypes = globalProperties.getString("PAYMENT_TYPES", "");
        String paymentTypes = paymentTypePanel.getValue();
        // Blank payment types, or ones equal to the baseline, are left out so the inherited or
        // default value keeps applying.
        if((false == Strings.isNullOrWhiteSpace(paymentTypes)) && (false == paymentTypes.equals(globalPaymentTypes))) {
            map.putString("PAYMENT_TYPES", paymentTypes);
        }
        log.info("Properties: " + map.toString());
        return map;
    }

    @Override
    public void initialize(boolean global, String deviceType) {
        // Must run before setValues, getValues or validateValues, because those use the fields
        // created at the end of this method.
        this.global = global;
        defaultProperties.put("SIGN_BOX_START_X_COORDINATES", SettingsConstants.SIGN_BOX_START_X_COORDINATES_DEFAULT);
        defaultProperties.put("SIGN_BOX_END_X_COORDINATES", SettingsConstants.SIGN_BOX_END_X_COORDINATES_DEFAULT);
        defaultProperties.put("SIGN_BOX_START_Y_COORDINATES", SettingsConstants.SIGN_BOX_START_Y_COORDINATES_DEFAULT);
        defaultProperties.put("SIGN_BOX_END_Y_COORDINATES", SettingsConstants.SIGN_BOX_END_Y_COORDINATES_DEFAULT);
        defaultProperties.put("SIGNATURE_CAPABLE", false);
        defaultProperties.putString("TRACK1_ACCOUNT_NUMBER_SEPARATOR", "^");
        defaultProperties.putString("TRACK1_FORMAT_CODE", "B");
        defaultProperties.putString("TRACK1_CARD_HOLDER_NAME_SEPARATOR", "^");
        defaultProperties.putString("TRACK1_END_SENTINEL", "?");
        defaultProperties.putString("TRACK1_START_SENTINEL", "%");
        defaultProperties.putString("TRACK2_ACCOUNT_NUMBER_SEPARATOR", "=");
        defaultProperties.putString("TRACK2_END_SENTINEL", "?");
        defaultProperties.putString("TRACK2_START_SENTINEL", ";");
        defaultProperties.putString("PAYMENT_TYPES", "CREDIT,,,");
        defaultProperties.put("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT);
        defaultProperties.put("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT);
        defaultProperties.put("MAXBADSWIPECOUNT", DeviceSettings.MAXBADSWIPECOUNT_DEFAULT);
        defaultProperties.put("VSP_ENABLED", false);
        defaultProperties.put("AGREEMENT_CLAUSE", "I hereby agree to pay the amount in full.");
        defaultProperties.put("AGREEMENT_TITLE", "Agreement");
        // Device-type defaults are merged last so they replace any of the generic values set
        // above, for example SIGNATURE_CAPABLE.
        defaultProperties.putAll(DeviceTypeSettings.getDefaultValues(deviceType));
        setLayout(new GridBagLayout());
        // The three sections are stacked vertically in GridBag rows 1 to 3.
        add(getCardSwipeOptions(), GridBags.getConstraints(0, 1, true, true));
        add(getDeviceApplicationSettings(), GridBags.getConstraints(0, 2, true, true));
        add(getSignatureOptionsPanel(), GridBags.getConstraints(0, 3, true, true));
    }

    /**
     * Writes the stored value into the field only when it differs from the baseline. When the key
     * is absent, or its value equals the baseline, the field keeps whatever text it already had.
     * For example, with a baseline of "^", a stored "|" is shown and a stored "^" changes nothing.
     */
    private void setTextValueOrDefault(PropertyMap map, String key, JTextComponent component) {
        String globalValue = globalProperties.getString(key, "");
        String value = map.getString(key, globalValue);

        if(false == value.equals(globalValue)) {
            component.setText(value);
        }
    }

    /**
     * Stores the field text only when it is not blank and differs from the baseline text, which is
     * "" for keys the baseline lacks. For example, with a baseline of "^", "^" and "  " are
     * skipped and "|" is stored.
     */
    private void addNonDefaultTextValues(PropertyMap map, String key, JTextComponent component) {
        String globalValue = globalProperties.getString(key, "");
        String text = component.getText();
        if((false == Strings.isNullOrWhiteSpace(text)) && (false == text.equals(globalValue))) {
            map.putString(key, text);
        }
    }

    /**
     * Behaves exactly like setTextValueOrDefault: values are compared as strings and no integer
     * parsing happens here.
     */
    private void setIntegerValueOrDefault(PropertyMap map, String key, JTextComponent component) {
        String globalValue = globalProperties.getString(key, "");
        String value = map.getString(key, globalValue);

        if (false == value.equals(globalValue)) {
            component.setText(value);
        }
    }

    @Override
    public void setValues(PropertyMap values, PropertyMap inherited) {
        // The baseline is rebuilt on every call. A global panel uses only the defaults, while a
        // device panel also layers inherited values over them so that later keys win.
        globalProperties.clear();
        globalProperties.putAll(defaultProperties);
        if(!global && (null != inherited)) {
            globalProperties.putAll(inherited);
        }

        // A device panel with no VSP_ENABLED entry, or a blank one, shows USE_GLOBAL. Otherwise
        // the value is shown as "true" or "false", and a missing key counts as false.
        if(!global && Strings.isNullOrWhiteSpace(values.getString("VSP_ENABLED", null))) {
            vspCheckbox.setSelectedItem(USE_GLOBAL);
        } else {
            vspCheckbox.setSelectedItem(Boolean.toString(values.hasEnabled("VSP_ENABLED",false)));
        }
        setTextValueOrDefault(values, "TRACK1_ACCOUNT_NUMBER_SEPARATOR", track1AccountSeparatorField);
        setTextValueOrDefault(values, "TRACK1_FORMAT_CODE", track1FormatCodeField);
        setTextValueOrDefault(values, "TRACK1_CARD_HOLDER_NAME_SEPARATOR", track1NameSeparatorField);
        setTextValueOrDefault(values, "TRACK1_END_SENTINEL", track1EndSentinelField);
        setTextValueOrDefault(values, "TRACK1_START_SENTINEL", track1StartSentinelField);
        setTextValueOrDefault(values, "TRACK2_ACCOUNT_NUMBER_SEPARATOR", track2AccountSeparatorField);
        setTextValueOrDefault(values, "TRACK2_END_SENTINEL", track2EndSentinelField);
        setTextValueOrDefault(values, "TRACK2_START_SENTINEL", track2StartSentinelField);
        setTextValueOrDefault(values, "AGREEMENT_CLAUSE",agreementTextField );
        setTextValueOrDefault(values, "AGREEMENT_TITLE", agreementTitleField);

        // Stored payment types win; otherwise the baseline's are shown, which come from
        // "CREDIT,,," unless they are overridden.
        paymentTypePanel.setValue(values.getString("PAYMENT_TYPES",globalProperties.getString("PAYMENT_TYPES","")));
        // The field always shows a number: the stored value, else the baseline, else the
        // DeviceSettings default, read with the minimum and maximum passed to getInteger.
        resultTimeoutField.setText(String.valueOf(values
                .getInteger("RESULT_SHOW_TIMEOUT", globalProperties.getInteger("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT), DeviceSettings.RESULT_SHOW_TIMEOUT_MIN, DeviceSettings.RESULT_SHOW_TIMEOUT_MAX)));
        blockTimeoutField.setText(String.valueOf(values
                .getInteger("BLOCK_TIMEOUT", globalProperties.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT), DeviceSettings.BLOCK_TIMEOUT_MIN, DeviceSettings.BLOCK_TIMEOUT_MAX)));
        // Read like the two timeouts, but the upper bound passed to getInteger is 10 instead of a
        // DeviceSettings constant.
        maxBadCardSwipesField.setText(String.valueOf(values
                .getInteger("MAXBADSWIPECOUNT", globalProperties.getInteger("MAXBADSWIPECOUNT", DeviceSettings.MAXBADSWIPECOUNT_DEFAULT), DeviceSettings.MAXBADSWIPECOUNT_MIN, 10)));
        // Coordinates are loaded only for signature-capable baselines; otherwise the fields keep
        // the text set when they were built.
        if(globalProperties.hasEnabled("SIGNATURE_CAPABLE",false)){
            setIntegerValueOrDefault(values, "SIGN_BOX_START_X_COORDINATES", signatureStartXField);
            setIntegerValueOrDefault(values, "SIGN_BOX_END_X_COORDINATES", signatureEndXField);
            setIntegerValueOrDefault(values, "SIGN_BOX_START_Y_COORDINATES", signatureStartYField);
            setIntegerValueOrDefault(values, "SIGN_BOX_END_Y_COORDINATES", signatureEndYField);
        }
    }

    @Override
    public void validateValues()
            throws Exception {
        // Each call checks one field's text against an integer range and lets any failure
        // propagate as the declared Exception, so later checks do not run.
        SwingTools.validateIntegerField("RESULT_SHOW_TIMEOUT", this.resultTimeoutField, DeviceSettings.RESULT_SHOW_TIMEOUT_MIN, DeviceSettings.RESULT_SHOW_TIMEOUT_MAX);
        SwingTools.validateIntegerField("BLOCK_TIMEOUT", this.blockTimeoutField, DeviceSettings.BLOCK_TIMEOUT_MIN, DeviceSettings.BLOCK_TIMEOUT_MAX);
        SwingTools.validateIntegerField("MAXBADSWIPECOUNT", this.maxBadCardSwipesField, DeviceSettings.MAXBADSWIPECOUNT_MIN, DeviceSettings.MAXBADSWIPECOUNT_MAX);
        // Signature fields are checked only when the baseline marks the device as
        // signature-capable, matching getValues and setValues.
        if(globalProperties.hasEnabled("SIGNATURE_CAPABLE",false)){
            SwingTools.validateIntegerField("SIGN_BOX_START_X_COORDINATES", signatureStartXField, 0, 0);
            SwingTools.validateIntegerField("SIGN_BOX_END_X_COORDINATES", signatureEndXField, 0, 0);
            SwingTools.validateIntegerField("SIGN_BOX_START_Y_COORDINATES", signatureStartYField, 0, 0);
            SwingTools.validateIntegerField("SIGN_BOX_END_Y_COORDINATES", signatureEndYField, 0, 0);
        }
    }
}
