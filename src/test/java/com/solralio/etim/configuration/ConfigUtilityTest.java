/*
 * Drives the configuration utility's panels against the real props directory. Before each test,
 * every file there is copied into memory and a few are overwritten so the panels can pass Next.
 * The panel list is then read from config_utility.xml and each load-enabled panel is loaded; after
 * each test the directory is put back. Tests set values through the panels' Swing components,
 * found by type in the order they were added, and call next(), save() or the panels' own methods,
 * then check the files written and the messages of refused values.
 */
package com.solralio.etim.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solralio.etim.bin.BinManager;
import com.solralio.etim.bin.CardRow;
import com.solralio.etim.bin.gui.BinConfigPanel;
import com.solralio.etim.bin.gui.BinJTableModel;
import com.solralio.etim.common.XmlSerializer;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.devices.gui.DeviceInventoryPanel;
import com.solralio.etim.devices.gui.ResultSettingsPanel;
import com.solralio.etim.formagent.gui.FormAgentSettingsPanel;
import com.solralio.etim.payment.gui.PaymentHostPanel;
import com.solralio.etim.payment.gui.PaymentSettingsPanel;
import com.solralio.etim.receipt.ReceiptSettings;
import com.solralio.etim.receipt.TemplateDefinitionData;
import com.solralio.etim.receipt.gui.SelectTemplatePanel;
import com.solralio.etim.receipt.gui.TemplateConfigurationPanel;
import com.solralio.etim.server.ServerSettings;
import com.solralio.etim.server.gui.ServerConfigPanel;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.SettingsJPanel;
import com.solralio.etim.xpi.gui.XPISettingsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The panels of props/config_utility.xml driven as ConfigJFrame drives them: each
 * loaded, next() as the user leaves it, save() in order.
 */
public class ConfigUtilityTest {

    /**
     * A relative path, resolved against the working directory, so the tests must run where a props
     * directory exists.
     */
    private static final File PROPS = new File("props");

    /**
     * Each file's bytes as they were before the test, keyed by file; restoreSettings writes these
     * back and deletes any file not among the keys.
     */
    private final Map<File, byte[]> settings = new HashMap<File, byte[]>();
    /**
     * The panel entries in config_utility.xml order, which is the order walk() and the save loop
     * follow.
     */
    private List<ConfigJPanel> panels;

    @Before
    public void loadPanels() throws Exception {
        // The snapshot is taken before any write, so the overwrites below are undone after the
        // test too.
        for (File file : PROPS.listFiles()) {
            settings.put(file, Files.readAllBytes(file.toPath()));
        }
        // host URLs, no unregistered client ID, and a receipt choice: what Next needs
        write("paymentprocessor.properties", "INTEGRATIONURL=http://127.0.0.1:1/\nINTEGRATIONURL2=http://127.0.0.1:1/\n"
                + "ADMINURL=http://127.0.0.1:1/\n");
        write("clientid.properties", "");
        write("receipt.properties", "TEMPLATE_NAME=No Template\n");
        // Deserialized after the writes above, so each test gets new panel objects that load from
        // the prepared files.
        panels = XmlSerializer.deserialize(ConfigJPanelCollection.class, new File(PROPS, "config_utility.xml")).panels;
        for (ConfigJPanel panel : panels) {
            // Only entries marked load-enabled are loaded; a load() failure fails the test during
            // setup.
            if (panel.isLoadEnabled()) {
                panel.getPanel().load();
            }
        }
    }

    @After
    public void restoreSettings() throws IOException {
        // Files the test created are not in the snapshot and are deleted first; then every
        // snapshot file is rewritten, even those left unchanged.
        for (File file : PROPS.listFiles()) {
            if (!settings.containsKey(file)) {
                file.delete();
            }
        }
        for (Map.Entry<File, byte[]> entry : settings.entrySet()) {
            Files.write(entry.getKey().toPath(), entry.getValue());
        }
    }

    @Test
    public void nextWalksEveryPanelShowingItsSettings() throws Exception {
        // The XML lists 13 panels; adding or removing one there changes this count.
        assertEquals(13, panels.size());
        // The server panel's first text component shows the port held by ServerSettings, which
        // shows that load() filled it.
        assertEquals(String.valueOf(ServerSettings.sharedInstance().getPort()),
                fields(ServerConfigPanel.class).get(0).getText());
        walk();
    }

    @Test
    public void wrongValuesAreRefusedWithTheirMessage() throws Exception {
        // The first two text fields, in the order the panel adds them, are the two ports; copying
        // the second's text into the first makes them equal.
        List<JTextComponent> ports = fields(ServerConfigPanel.class);
        // 70000 is above 65535, the top of the range the message states.
        ports.get(0).setText("70000");
        assertRefused(ServerConfigPanel.class, "Port should be a valid number between 0 and 65535");
        ports.get(0).setText(ports.get(1).getText());
        assertRefused(ServerConfigPanel.class, "ETIM Listening Port and Monitor Port cannot have the same value");

        // The payment host panel's third text field is the primary response timeout; 500 is above
        // its limit of 180.
        fields(PaymentHostPanel.class).get(2).setText("500");
        assertRefused(PaymentHostPanel.class, "Primary response timeout must be between 10 and 180");

        // An empty IP with a valid port, put straight into DeviceSettings rather than through the
        // dialog.
        addDevice("", "5204");
        assertRefused(DeviceInventoryPanel.class, "Device IP is missing.");
    }

    @Test
    public void saveWritesTheDeviceCardRangeAndResultTextAdded() throws Exception {
        // The IP is written in three-digit groups, and the section header saved to
        // device.properties keeps that form.
        addDevice("127.000.000.001", "5204");
        CardRow row = new CardRow();
        row.setLowPrefix("601100");
        row.setHighPrefix("601199");
        row.setPanLength(16);
        row.setCardTypeLabel("Gift");
        row.setCardType("GIFT");
        ((BinJTableModel) all(panel(BinConfigPanel.class), JTable.class).get(0).getModel()).addRow(row);
        List<JTextComponent> results = fields(ResultSettingsPanel.class);
        // The result panel's text fields are taken as two equal halves, codes then texts: with 10
        // fields, index 4 gets TIMEOUT and index 9 gets its message, saved as TIMEOUT=Please Try
        // Again.
        results.get(results.size() / 2 - 1).setText("TIMEOUT");
        results.get(results.size() - 1).setText("Please Try Again");

        // Every displayed panel must pass next() before anything is saved.
        walk();
        for (ConfigJPanel panel : panels) {
            // Only save-enabled entries are saved, in list order.
            if (panel.isSaveEnabled()) {
                panel.getPanel().save();
            }
        }
        assertTrue(read("device.properties").contains("[127.000.000.001:5204]"));
        // Six-digit prefixes are saved padded to nine digits: 601100 becomes 601100000.
        assertTrue(read("CardTable.xml").contains("<LowPrefix>601100000</LowPrefix>"));
        assertTrue(read("resultxlate.properties").contains("TIMEOUT=Please Try Again"));
    }

    /** What Next does on every panel shown, from the first to the last. */
    private void walk() throws Exception {
        for (ConfigJPanel panel : panels) {
            // Shown panels are made visible before next(), because some panels refresh their
            // contents when shown, as addDevice relies on.
            if (panel.getPanel().shouldDisplay()) {
                panel.getPanel().setVisible(true);
                panel.getPanel().next();
            }
        }
    }

    /** What the inventory's Add does with the dialog's values; the panel shows it when displayed. */
    private void addDevice(String ip, String port) {
        PropertyMap device = new PropertyMap();
        device.put("DEVICEIP", ip);
        device.put("DEVICEPORT", port);
        device.put("SSL", "FALSE");
        device.put("DEVICEID", ip + ":" + port);
        // The device gets the first type DeviceTypeSettings lists, which also serves as its
        // section category.
        String type = DeviceTypeSettings.getAllDeviceTypes().get(0);
        device.put("SECTIONCATEGORY", type);
        DeviceSettings.sharedInstance().setTerminalLocalProperties(type, device);
        // Making the inventory visible is what lists the new device in its table.
        panel(DeviceInventoryPanel.class).setVisible(true);
    }

    private void assertRefused(Class<? extends SettingsJPanel> type, String message) {
        try {
            // Any exception counts as the refusal and its message must match exactly; if no
            // exception is thrown, the test fails.
            panel(type).next();
            fail("accepted: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    private SettingsJPanel panel(Class<? extends SettingsJPanel> type) {
        for (ConfigJPanel panel : panels) {
            if (type.isInstance(panel.getPanel())) {
                return panel.getPanel();
            }
        }
        // Throws rather than returning null, so a panel missing from the XML fails with its class
        // named.
        throw new AssertionError(type + " is not listed");
    }

    private List<JTextComponent> fields(Class<? extends SettingsJPanel> type) {
        return all(panel(type), JTextComponent.class);
    }

    /** The components of a type inside a container, in the order they were added. */
    private static <T> List<T> all(Container container, Class<T> type) {
        // Depth-first: a matching component is added without looking inside it, and any other
        // container is searched recursively, so the order follows the add order at every level.
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            } else if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    private static void write(String name, String text) throws IOException {
        // Replaces the whole file as UTF-8; the snapshot taken in loadPanels restores it after the
        // test.
        Files.write(new File(PROPS, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(PROPS, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceSettingsShowTheAgreementAndKeepTimeoutsApartFromTheGlobalOnes() throws Exception {
        // The global BLOCK_TIMEOUT of 60 differs from the device's 180, so the value read back
        // shows which one the panel kept.
        PropertyMap global = new PropertyMap();
        global.put("BLOCK_TIMEOUT", "60");
        PropertyMap device = new PropertyMap();
        device.put("AGREEMENT_TITLE", "Terms");
        device.put("BLOCK_TIMEOUT", "180");
        FormAgentSettingsPanel formAgent = new FormAgentSettingsPanel();
        formAgent.initialize(false, "MX915");
        formAgent.setValues(device, global);
        boolean titleShown = false;
        for (JTextComponent field : all(formAgent, JTextComponent.class)) {
            // Any text component showing the agreement title counts; the field is found by its
            // text, not by its position.
            titleShown |= "Terms".equals(field.getText());
        }
        assertTrue(titleShown);
        // getValues gives the device's own 180, not the global 60.
        assertEquals("180", formAgent.getValues().getString("BLOCK_TIMEOUT", null));

        XPISettingsPanel xpi = new XPISettingsPanel();
        xpi.initialize(false, "SC5000");
        xpi.setValues(new PropertyMap(), global);
        // With no device value, the global BLOCK_TIMEOUT must not be copied into the device's
        // values.
        assertFalse(xpi.getValues().containsKey("BLOCK_TIMEOUT"));
    }

    @Test
    public void editingADeviceWhoseTypeHasNoSettingsPanelKeepsItsSettings() throws Exception {
        // a device of a type that props/devicetype.properties no longer lists, its IP written as the shipped file has it
        PropertyMap device = new PropertyMap();
        // The IP is written plainly while DEVICEID uses zero-padded groups; the section is later
        // looked up by the padded ID.
        device.put("DEVICEIP", "127.0.0.1");
        device.put("DEVICEPORT", "5205");
        device.put("DEVICEID", "127.000.000.001:5205");
        device.put("SECTIONCATEGORY", "MX925");
        device.put("BLOCK_TIMEOUT", "60");
        DeviceSettings.sharedInstance().setTerminalLocalProperties("MX925", device);
        SettingsJPanel inventory = panel(DeviceInventoryPanel.class);
        inventory.setVisible(true);
        JTable table = all(inventory, JTable.class).get(0);
        for (int row = 0; row < table.getRowCount(); ++row) {
            // Column 2 is taken to hold the port; the row showing 5205 is selected for Edit.
            if ("5205".equals(table.getValueAt(row, 2))) {
                table.setRowSelectionInterval(row, row);
            }
        }
        try {
            // Clicking Edit is expected to open an error message box, which throws
            // HeadlessException without a display; if no click throws, the test fails.
            for (AbstractButton button : all(inventory, AbstractButton.class)) {
                if ("Edit".equals(button.getText())) {
                    button.doClick();
                }
            }
            fail("no error message for the missing settings panel");
        } catch (HeadlessException e) {
            // the error message box cannot open here
        }
        // The section, looked up by its padded ID, must still hold BLOCK_TIMEOUT 60; a missing
        // section becomes null so that the assertion, not a NullPointerException, reports it.
        PropertyMap kept = DeviceSettings.sharedInstance().getLocalSection("127.000.000.001:5205", false);
        assertEquals("60", null == kept ? null : kept.getString("BLOCK_TIMEOUT", null));
    }

    @Test
    public void aCardRangeInsideAnotherIsSavedAndFoundForItsCards() throws Exception {
        CardRow row = new CardRow();
        // A range of one prefix: cards starting 411111 must resolve to DEBIT, while a card
        // starting 422222 still resolves to CREDIT.
        row.setLowPrefix("411111");
        row.setHighPrefix("411111");
        row.setPanLength(16);
        row.setCardTypeLabel("Debit");
        row.setCardType("DEBIT");
        ((BinJTableModel) all(panel(BinConfigPanel.class), JTable.class).get(0).getModel()).addRow(row);
        panel(BinConfigPanel.class).save();
        // Saved padded to nine digits, as 411111000.
        assertTrue(read("CardTable.xml").contains("<LowPrefix>411111000</LowPrefix>"));
        assertEquals("DEBIT", BinManager.lookup("4111111111111111").getCardType());
        assertEquals("CREDIT", BinManager.lookup("4222222222222222").getCardType());
    }

    @Test
    public void anAccountsEbtCashbackMaximumDefaultsToTheGlobalOne() throws Exception {
        PropertyMap global = new PropertyMap();
        // Only the global map holds the cashback maximum; the account map has none.
        global.putString("EBTMAXCASHBACKAMOUNT", "50.00");
        PropertyMap account = new PropertyMap();
        account.putString("CLIENTID", "1000010002");
        account.putString("ALLOWEBTCASHBACK", "Y");
        account.putString("EBTCASHBACKENTRYMODE", "CARDHOLDER");
        // what Edit shows and Update reads back
        PaymentSettingsPanel settings = new PaymentSettingsPanel(false);
        settings.setValues(account, global);
        // The account values must not take up the global 50.00; the map's text is the failure
        // message.
        assertFalse(settings.getValues().toString(), settings.getValues().containsKey("EBTMAXCASHBACKAMOUNT"));
    }

    @Test
    public void templateFieldsAreThoseOfTheTemplateChosenLast() throws Exception {
        // The cast is needed because intimateTemplateSelected is declared on SelectTemplatePanel,
        // not on SettingsJPanel.
        SelectTemplatePanel select = (SelectTemplatePanel) panel(SelectTemplatePanel.class);
        SettingsJPanel fields = panel(TemplateConfigurationPanel.class);
        for (TemplateDefinitionData template : ReceiptSettings.sharedInstance().getDefinitions()) {
            if ("Standard Receipt".equals(template.getTemplateName())) {
                // The Standard Receipt definition from ReceiptSettings is chosen first.
                select.intimateTemplateSelected(template);
            }
        }
        // Shown once and hidden again, as a visit to the panel followed by Back.
        fields.setVisible(true);
        fields.setVisible(false);
        // Back, and another template chosen
        TemplateDefinitionData other = new TemplateDefinitionData();
        // Other defines only FOOTER_EN; next() on the panel shown again must not throw, and the
        // test asserts nothing beyond that.
        other.parseData("TEMPLATE_NAME=Other\nTEMPLATE_FILE_PATH=standard.tmpl\n"
                + "FOOTER_EN=USER,STRING(TYPE),1(MIN),40(MAX),Bye(DEFAULT).,Footer(DISPLAY STRING),English(LANGUAGE)\n");
        select.intimateTemplateSelected(other);
        fields.setVisible(true);
        fields.next();
    }
}
