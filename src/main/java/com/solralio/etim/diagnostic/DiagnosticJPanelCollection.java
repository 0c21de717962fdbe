package com.solralio.etim.diagnostic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of the panels shown as tabs in the main test window.
 *
 */
@XmlRootElement(name = "frame")
class DiagnosticJPanelCollection {

  /**
   * One entry per repeated jpanel element under frame. List order is tab order.
   */
  @XmlElement(name = "jpanel")
  protected List<DiagnosticJPanel> jpanels = new ArrayList<>();
}
