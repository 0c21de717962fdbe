package com.solralio.etim.configuration;

import java.util.LinkedList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Applications frame definition defined within <code>props/config_utility.xml</code>.
 * <p>
 */
@XmlRootElement(name = "frame")
public class ConfigJPanelCollection {

	/**
     * application title which also appears in title bar
     */
	@XmlAttribute
    protected String title = "Configuration";

    /**
     * append-ordered list of JPANEL definitions
     */
	@XmlElement(name = "jpanel", required = true)
    protected LinkedList<ConfigJPanel> panels = new LinkedList<ConfigJPanel>();
}
