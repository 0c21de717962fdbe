package com.solralio.etim.configuration;

import com.solralio.etim.swing.SettingsJPanel;

import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration JPanel POJO schema definition defined within <code>props/config_utility.xml</code>.
 * <p>
 */
public class ConfigJPanel {

	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(ConfigJPanel.class);

    /**
     * flag to indicate if content should be loaded
     */
    private boolean loadEnabled;

    /**
     * flag to indicate if content should be saved
     */
    private boolean saveEnabled;

    /**
     * the panel header title
     */
    private String header;

    /**
     * definitive points on what the panel does and why
     */
    private String description = "";

    /**
     * class to load
     */
    private String className;

    /**
     * actual generated panel
     */
    private SettingsJPanel panel;

    protected String getClassName() {
		return className;
	}

    protected String getDescription() {
		return description;
	}

    protected String getHeader() {
		return header;
	}

    protected SettingsJPanel getPanel() {
		return panel;
	}

    protected boolean isLoadEnabled() {
		return loadEnabled;
	}

    protected boolean isSaveEnabled() {
		return saveEnabled;
	}

    @XmlElement(name = "class", required = true)
    protected void setClassName(String className) {
        this.className = className;

        try {
	        // JAXB calls this setter while unmarshalling, so the class is instantiated right away.
	        // It needs a public no-arg constructor and must extend SettingsJPanel. On failure,
	        // panel stays null.
	        panel = (SettingsJPanel) Class.forName(className).newInstance();
        } catch (Exception e) {
        	log.error("error loading className: {}", className, e);
        }
	}

    /**
     * Without this element, description keeps its default of "".
     */
    @XmlElement(name = "description", required = false)
    protected void setDescription(String description) {
		this.description = description;
	}

    @XmlElement(name = "header", required = true)
    protected void setHeader(String header) {
		this.header = header;
	}

    @XmlElement(name = "load", required = true)
    protected void setLoadEnabled(boolean loadEnabled) {
		this.loadEnabled = loadEnabled;
	}

    @XmlElement(name = "save", required = true)
    protected void setSaveEnabled(boolean saveEnabled) {
		this.saveEnabled = saveEnabled;
	}
}
