package com.solralio.etim.diagnostic;

import javax.swing.JPanel;
import javax.xml.bind.annotation.XmlElement;

/**
 * Holds information about the JPanel associated with the test to run
 *
 */
public class DiagnosticJPanel {

  private String className;
  private String name;
  /**
   * Stays false when the optional selected element is absent.
   */
  private boolean selected = false;

  /**
   * Creates a new JPanel from the defined class name of the panel
   *
   * @throws java.lang.InstantiationException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.ClassNotFoundException
   */
  public JPanel createNewJPanel() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // The class needs a public no-argument constructor. It must extend JPanel, or the cast throws
    // ClassCastException, which is not declared here.
    return (JPanel) Class.forName(this.className).newInstance();
  }

  /**
   * Gets the ClassName
   */
  public String getClassName() {
    return className;
  }

  /**
   * Gets the Name
   */
  public String getName() {
    return name;
  }

  /**
   * gets Selected State
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Sets the ClassName
   */
  @XmlElement(name = "class", required = true)
  protected void setClassName(String className) {
    this.className = className;
  }

  /**
   * Sets the Name
   */
  @XmlElement(name = "name", required = true)
  protected void setName(String name) {
    this.name = name;
  }

  /**
   * Sets Selected state
   */
  @XmlElement(name = "selected", required = false)
  protected void setSelected(boolean selected) {
    this.selected = selected;
  }
}
