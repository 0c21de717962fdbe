/*
 * Provides the Swing settings panel for an XPI card-swipe device, edited as a PropertyMap of
 * string keys. initialize records whether the panel edits global or per-device settings, fills a
 * table of built-in defaults and builds both sub-panels, so it must run before setValues or
 * getValues touch the fields. setValues rebuilds a baseline from those defaults (plus the global
 * map in per-device mode) and loads the device's values into the fields. getValues writes back
 * only the entries that differ from that baseline, and validateValues range-checks the bad-swipe
 * count before saving.
 */
package com.solralio.etim.xpi.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Strings;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.devices.gui.DeviceInnerSettingsPanel;
import com.solralio.etim.devices.gui.PaymentTypesPanel;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.GridBags;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XPI device settings panel
 *
 */
public final class XPISettingsPanel extends DeviceInnerSettingsPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Extra combo choice offered only in per-device mode; getValues treats it as "no entry", so
     * the global value applies.
     */
    private static final String USE_GLOBAL = "(use global)";

    private static final Logger log = LoggerFactory.getLogger(XPISettingsPanel.class);

    /**
     * Holds only strings: "true"/"false" in global mode, with USE_GLOBAL first in per-device mode.
     */
    private JComboBox vspCheckbox;

    private JTextField maxBadCardSwipesField;

    private JTextField track1StartSentinelField;
    private JTextField track1FormatCodeField;
    private JTextField track1EndSentinelField;
    private JTextField track1AccountSeparatorField;
    private JTextField track1NameSeparatorField;
    private JTextField track2StartSentinelField;
    private JTextField track2EndSentinelField;
    private JTextField track2AccountSeparatorField;

    private JTextField resultTimeoutField;
    private JTextField blockTimeoutField;
    private PaymentTypesPanel paymentTypePanel;

    /**
     * Set once by initialize; decides the combo choices, whether setValues merges the caller's
     * global map, and how getValues encodes VSP_ENABLED.
     */
    private boolean global;
    /**
     * Filled by initialize and never changed after that; setValues copies it into globalProperties
     * each time.
     */
    private final PropertyMap defaultProperties = new PropertyMap();
    /**
     * Baseline against which fields are shown and saved; empty until setValues runs, then defaults
     * overlaid with the global map in per-device mode.
     */
    private final PropertyMap globalProperties = new PropertyMap();

    /**
     * Returns the parsed text, or defaultValue when parsing fails (blank or non-numeric text),
     * e.g. ("abc", 5) gives 5 and ("12", 5) gives 12; the exception is only logged at trace level.
     */
    private static int getIntegerOrDefault(String text, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            log.trace("", e);
        }
        return defaultValue;
    }

    /**
     * Blank text passes without a check; otherwise the value must parse and lie in [minimum,
     * maximum], where a maximum of zero or less turns off the upper bound. On failure the field
     * takes focus before the exception carries the message up.
     */
    private static void validateIntegerField(String objName, JTextField field, int minimum, int maximum) throws Exception {
        String errorMessage = null;
        if (!Strings.isNullOrWhiteSpace(field.getText())) {
            try {
                int value = Integer.parseInt(field.getText());
                if (value < minimum) {
                    errorMessage = objName + " value cannot be less than " + minimum;
                } else if (maximum > 0 && value > maximum) {
                    errorMessage = objName + " value cannot be more than " + maximum;
                }
            } catch (NumberFormatException e) {
                log.trace("", e);
                errorMessage = objName + " is not numeric";
            }
        }

        if (null != errorMessage) {
            field.requestFocusInWindow();
            throw new Exception(errorMessage);
        }
    }

    /**
     * Stores the field text only when it is non-blank and differs from the baseline, e.g. baseline
     * "^" with text "^" adds nothing, text "|" adds "|", and blank text adds nothing, so the
     * baseline applies.
     */
    private void addNonDefaultTextValues(PropertyMap properties, String key, JTextField field) {
        String globalValue = this.globalProperties.getString(key, "");
        String value = field.getText();
        if (!Strings.isNullOrWhiteSpace(value) && !value.equals(globalValue)) {
            properties.putString(key, value);
        }
    }

    /**
     * Creates the VSP combo, the bad-swipe field and all track-delimiter fields; these fields stay
     * null until this runs via performLayout.
     */
    private JPanel getCardSwipeOptions() {
        vspCheckbox = new JComboBox(global ? new String[]{"true", "false"} :
                new String[]{USE_GLOBAL, "true", "false"});
        vspCheckbox.setToolTipText("Select VSP Enabled.");
        if (this.global) {
            vspCheckbox.setSelectedItem(globalProperties.hasEnabled("VSP_ENABLED", false));
        }

        this.maxBadCardSwipesField = new BasicJTextField();
        this.maxBadCardSwipesField.setToolTipText("Maximum amount of times a card swipe can fail.");

        this.track1StartSentinelField = new BasicJTextField();
        this.track1StartSentinelField.setToolTipText("Enter Track1 Start Sentinel.");
        this.track1FormatCodeField = new BasicJTextField();
        this.track1FormatCodeField.setToolTipText("Enter Track1 Format Code.");
        this.track1EndSentinelField = new BasicJTextField();
        this.track1EndSentinelField.setToolTipText("Enter Track1 End Sentinel.");
        this.track1AccountSeparatorField = new BasicJTextField();
        this.track1AccountSeparatorField.setToolTipText("Enter Track1 Account Number Separator.");
        this.track1NameSeparatorField = new BasicJTextField();
        this.track1NameSeparatorField.setToolTipText("Enter Track1 Card Holder Name Separator.");
        this.track2StartSentinelField = new BasicJTextField();
        this.track2StartSentinelField.setToolTipText("Enter Track2 Start Sentinel.");
        this.track2EndSentinelField = new BasicJTextField();
        this.track2EndSentinelField.setToolTipText("Enter Track2 End Sentinel.");
        this.track2AccountSeparatorField = new BasicJTextField();
        this.track2AccountSeparatorField.setToolTipText("Enter Track2 Account Number Separator.");

        TitledBorder border = BorderFactory.createTitledBorder(
                new TitledBorder(""), "Card Swipe Settings", TitledBorder.LEADING, TitledBorder.TOP);
        border.setTitleColor(Color.BLUE);

        // Zero rows with two columns means each label/control pair added below fills one row,
        // growing as many rows as needed.
        JPanel grid = new JPanel(new GridLayout(0, 2, 7, 4));
        grid.setBorder(border);
        grid.add(new JLabel("VSP Enabled: "));
        grid.add(vspCheckbox);
        grid.add(new JLabel("Max Bad Card Swipes: "));
        grid.add(maxBadCardSwipesField);
        grid.add(new JLabel("Track1 Start Sentinel: "));
        grid.add(track1StartSentinelField);
        grid.add(new JLabel("Track1 Format Code: "));
        grid.add(track1FormatCodeField);
        grid.add(new JLabel("Track1 End Sentinel: "));
        grid.add(track1EndSentinelField);
        grid.add(new JLabel("Track1 Account Separator: "));
        grid.add(track1AccountSeparatorField);
        grid.add(new JLabel("Track1 Cardholder Separator: "));
        grid.add(track1NameSeparatorField);
        grid.add(new JLabel("Track2 Start Sentinel: "));
        grid.add(track2StartSentinelField);
        grid.add(new JLabel("Track2 End Sentinel: "));
        grid.add(track2EndSentinelField);
        grid.add(new JLabel("Track2 Account Separator: "));
        grid.add(track2AccountSeparatorField);
        return grid;
    }

    @Override
    public PropertyMap getValues() {
        // Starts empty so that only overrides are returned; keys left out fall back to the
        // baseline.
        final PropertyMap properties = new PropertyMap();

        // In global mode only a "true" choice is written; "false" adds no entry.
        if (this.global) {
            boolean selected = "true".equals(vspCheckbox.getSelectedItem());
            if (false != selected) {
                properties.putString("VSP_ENABLED", Boolean.toString(selected));
            }
        } else {
            // In per-device mode any explicit choice is stored as a Boolean, and USE_GLOBAL
            // (compared ignoring case) adds no entry.
            String value = (String) vspCheckbox.getSelectedItem();
            if (!value.equalsIgnoreCase(USE_GLOBAL)) {
                properties.put("VSP_ENABLED", Boolean.valueOf(Boolean.parseBoolean(value)));
            }
        }

        // Each numeric setting is compared with the baseline value and stored as text only if
        // different; e.g. a field equal to the baseline adds nothing, while any other parsed value
        // is stored.
        int defaultValue = this.globalProperties.getInteger("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT);
        int value = getIntegerOrDefault(this.resultTimeoutField.getText(), this.globalProperties.getInteger("RESULT_SHOW_TIMEOUT", 0));
        if (defaultValue != value) {
            properties.putString("RESULT_SHOW_TIMEOUT", Integer.toString(value));
        }

        defaultValue = this.globalProperties.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT);
        value = getIntegerOrDefault(this.blockTimeoutField.getText(), this.globalProperties.getInteger("BLOCK_TIMEOUT", defaultValue));
        if (defaultValue != value) {
            properties.putString("BLOCK_TIMEOUT", Integer.toString(value));
        }

        // Payment types follow the same rule as the text fields: blank or equal to the baseline
        // string means no entry.
        String defaultPaymentType = this.globalProperties.getString("PAYMENT_TYPES", "");
        String paymentTypes = this.paymentTypePanel.getValue();
        if (!Strings.isNullOrWhiteSpace(paymentTypes) && !paymentTypes.equals(defaultPaymentType)) {
            properties.putString("PAYMENT_TYPES", paymentTypes);
        }

        // The bad-swipe count compares against its baseline like the timeouts, with the parse
        // fallback taken from globalProperties or zero.
        defaultValue = this.globalProperties.getInteger("MAXBADSWIPECOUNT", DeviceSettings.MAXBADSWIPECOUNT_DEFAULT);
        value = getIntegerOrDefault(this.maxBadCardSwipesField.getText(), this.globalProperties.getInteger("MAXBADSWIPECOUNT", 0));
        if (defaultValue != value) {
            properties.putString("MAXBADSWIPECOUNT", Integer.toString(value));
        }

        // Each track delimiter is saved only when it overrides the baseline; see
        // addNonDefaultTextValues.
        this.addNonDefaultTextValues(properties, "TRACK1_ACCOUNT_NUMBER_SEPARATOR", this.track1AccountSeparatorField);
        this.addNonDefaultTextValues(properties, "TRACK1_FORMAT_CODE", this.track1FormatCodeField);
        this.addNonDefaultTextValues(properties, "TRACK1_CARD_HOLDER_NAME_SEPARATOR", this.track1NameSeparatorField);
        this.addNonDefaultTextValues(properties, "TRACK1_END_SENTINEL", this.track1EndSentinelField);
        this.addNonDefaultTextValues(properties, "TRACK1_START_SENTINEL", this.track1StartSentinelField);
        this.addNonDefaultTextValues(properties, "TRACK2_ACCOUNT_NUMBER_SEPARATOR", this.track2AccountSeparatorField);
        this.addNonDefaultTextValues(properties, "TRACK2_END_SENTINEL", this.track2EndSentinelField);
        this.addNonDefaultTextValues(properties, "TRACK2_START_SENTINEL", this.track2StartSentinelField);

        log.info("Properties: " + properties.toString());
        return properties;
    }

    @Override
    public void initialize(boolean global, String deviceTypeName) {
        // Stored first because getCardSwipeOptions, called through performLayout, reads it to pick
        // the combo choices.
        this.global = global;
        // Built-in defaults for every key the panel edits; setValues copies them into the baseline
        // before any global overlay.
        this.defaultProperties.put("SIGNATURE_CAPABLE", Boolean.valueOf(false));
        this.defaultProperties.putString("TRACK1_ACCOUNT_NUMBER_SEPARATOR", "^");
        this.defaultProperties.putString("TRACK1_FORMAT_CODE", "B");
        this.defaultProperties.putString("TRACK1_CARD_HOLDER_NAME_SEPARATOR", "^");
        this.defaultProperties.putString("TRACK1_END_SENTINEL", "?");
        this.defaultProperties.putString("TRACK1_START_SENTINEL", "%");
        this.defaultProperties.putString("TRACK2_ACCOUNT_NUMBER_SEPARATOR", "=");
        this.defaultProperties.putString("TRACK2_END_SENTINEL", "?");
        this.defaultProperties.putString("TRACK2_START_SENTINEL", ";");
        this.defaultProperties.put("BLOCK_TIMEOUT", Integer.valueOf(DeviceSettings.BLOCK_TIMEOUT_DEFAULT));
        this.defaultProperties.put("RESULT_SHOW_TIMEOUT", Integer.valueOf(DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT));
        this.defaultProperties.put("MAXBADSWIPECOUNT", Integer.valueOf(DeviceSettings.MAXBADSWIPECOUNT_DEFAULT));
        this.defaultProperties.put("VSP_ENABLED", Boolean.valueOf(false));
        // Device-type defaults are added after the built-in entries, so they can replace them for
        // the named type.
        this.defaultProperties.putAll(DeviceTypeSettings.getDefaultValues(deviceTypeName));

        // Builds the controls last, after global is known; setValues and getValues depend on the
        // fields this creates.
        this.performLayout();
    }

    private void performLayout() {
        // Card-swipe settings go in grid row 1 and application settings in row 2, both sized by
        // the shared constraints helper.
        setLayout(new GridBagLayout());
        add(this.getCardSwipeOptions(), GridBags.getConstraints(0, 1, true, true));
        add(this.getDeviceApplicationOptions(), GridBags.getConstraints(0, 2, true, true));
    }

    private JPanel getDeviceApplicationOptions() {
        this.paymentTypePanel = new PaymentTypesPanel();
        // Runs during layout, before any setValues call, so globalProperties is still empty here
        // and the lookup yields "".
        this.paymentTypePanel.setValue(this.globalProperties.getString("PAYMENT_TYPES", ""));

        this.resultTimeoutField = new BasicJTextField();
        this.resultTimeoutField.setToolTipText("Enter the maximum time to display the result on the device.");
        this.blockTimeoutField = new BasicJTextField();
        this.blockTimeoutField.setToolTipText("Enter the maximum time to wait for a single device response");

        TitledBorder border = BorderFactory.createTitledBorder(
                new TitledBorder(""), "Device Application Settings", TitledBorder.LEADING, TitledBorder.TOP);
        border.setTitleColor(Color.BLUE);
        // Same two-column grid as the card-swipe panel; labels and controls are added in pairs to
        // fill rows.
        JPanel grid = new JPanel(new GridLayout(0, 2, 7, 4));
        grid.add(new JLabel("Show Result Timeout: "));
        grid.add(this.resultTimeoutField);
        grid.add(new JLabel("Read Block Timeout"));
        grid.add(this.blockTimeoutField);

        grid.setBorder(border);
        grid.add(new JLabel("Enabled Payment Types:"),
                GridBags.getConstraints(0, 2, false));
        grid.add(this.paymentTypePanel, GridBags.getConstraints(1, 2, true, true));

        return grid;
    }

    /**
     * Fills the field only when the device value differs from the baseline; if the device has no
     * entry, or it equals the baseline, the field is left as it is, so a blank field means "use
     * the baseline".
     */
    private void setTextValueOrDefault(PropertyMap device, String key, JTextField field) {
        String defaultValue = this.globalProperties.getString(key, "");
        String value = device.getString(key, defaultValue);
        if (!value.equals(defaultValue)) {
            field.setText(value);
        }
    }

    @Override
    public void setValues(PropertyMap device, PropertyMap global) {
        // Rebuilds the baseline on every call: defaults first, then the caller's global map in
        // per-device mode only; in global mode the global argument is ignored.
        this.globalProperties.clear();
        this.globalProperties.putAll(this.defaultProperties);
        if (!this.global && null != global) {
            this.globalProperties.putAll(global);
        }

        // A per-device map with no VSP entry shows USE_GLOBAL; otherwise the device flag,
        // defaulting to false, is shown as "true" or "false".
        if (!this.global && Strings.isNullOrWhiteSpace(device.getString("VSP_ENABLED", null))) {
            vspCheckbox.setSelectedItem(USE_GLOBAL);
        } else {
            vspCheckbox.setSelectedItem(Boolean.toString(device.hasEnabled("VSP_ENABLED", false)));
        }

        this.setTextValueOrDefault(device, "TRACK1_ACCOUNT_NUMBER_SEPARATOR", this.track1AccountSeparatorField);
        this.setTextValueOrDefault(device, "TRACK1_FORMAT_CODE", this.track1FormatCodeField);
        this.setTextValueOrDefault(device, "TRACK1_CARD_HOLDER_NAME_SEPARATOR", this.track1NameSeparatorField);
        this.setTextValueOrDefault(device, "TRACK1_END_SENTINEL", this.track1EndSentinelField);
        this.setTextValueOrDefault(device, "TRACK1_START_SENTINEL", this.track1StartSentinelField);
        this.setTextValueOrDefault(device, "TRACK2_ACCOUNT_NUMBER_SEPARATOR", this.track2AccountSeparatorField);
        this.setTextValueOrDefault(device, "TRACK2_END_SENTINEL", this.track2EndSentinelField);
        this.setTextValueOrDefault(device, "TRACK2_START_SENTINEL", this.track2StartSentinelField);
        // Unlike the delimiter fields, these always get a value: the device's own, else the
        // baseline's, else the DeviceSettings default.
        this.paymentTypePanel.setValue(device.getString("PAYMENT_TYPES", this.globalProperties.getString("PAYMENT_TYPES", "")));
        // The numeric lookups also pass the range bounds from DeviceSettings, and the result is
        // shown as plain digits.
        this.resultTimeoutField.setText(String.valueOf(device.getInteger("RESULT_SHOW_TIMEOUT", this.globalProperties.getInteger("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT), DeviceSettings.RESULT_SHOW_TIMEOUT_MIN, DeviceSettings.RESULT_SHOW_TIMEOUT_MAX)));
        this.blockTimeoutField.setText(String.valueOf(device.getInteger("BLOCK_TIMEOUT", this.globalProperties.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT), DeviceSettings.BLOCK_TIMEOUT_MIN, DeviceSettings.BLOCK_TIMEOUT_MAX)));
        this.maxBadCardSwipesField.setText(String.valueOf(device.getInteger("MAXBADSWIPECOUNT", this.globalProperties.getInteger("MAXBADSWIPECOUNT", DeviceSettings.MAXBADSWIPECOUNT_DEFAULT), DeviceSettings.MAXBADSWIPECOUNT_MIN, 10)));
    }

    @Override
    public void validateValues() throws Exception {
        // Only the bad-swipe count is range-checked here; the other fields are not validated.
        XPISettingsPanel.validateIntegerField("MAXBADSWIPECOUNT", this.maxBadCardSwipesField, DeviceSettings.MAXBADSWIPECOUNT_MIN, DeviceSettings.MAXBADSWIPECOUNT_MAX);
    }

}
