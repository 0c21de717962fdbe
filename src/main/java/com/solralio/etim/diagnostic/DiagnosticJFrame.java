/*
 * Builds the diagnostic window by reading the panel list from an XML file, instantiating each
 * listed panel by class name and adding it as a tab under a decorated header. A change listener
 * keeps the frame title equal to the selected tab's title, and falls back to a fixed title when
 * the pane has no tabs. The constructor fires that listener once at the end, so the title is set
 * before any user action. Panels that fail to load are logged and left out.
 */
package com.solralio.etim.diagnostic;

import com.solralio.etim.common.XmlSerializer;
import com.solralio.etim.swing.DecoratedHeader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test Frame to run the individual test utilities
 *
 */
public class DiagnosticJFrame extends JFrame {

  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(DiagnosticJFrame.class);

  private final ChangeListener tabChangeListener = new ChangeListener() {

    @Override
    public void stateChanged(ChangeEvent event) {
      JTabbedPane pane = (JTabbedPane) event.getSource();
      // The tab count check matters because an empty pane has selected index -1, and getTitleAt
      // would throw on it.
      if ( null != pane && 0 < pane.getTabCount() ) {
        DiagnosticJFrame.this.setTitle(pane.getTitleAt(pane.getSelectedIndex()));
      }
      else {
        DiagnosticJFrame.this.setTitle("eTIM Test Suite");
      }
    }
  };

  /**
   * Builds the frame with one tab per panel listed in the test utility configuration.
   *
   * @throws JAXBException
   */
  public DiagnosticJFrame() throws JAXBException {
    DiagnosticJPanelCollection jFrameInfo = XmlSerializer.deserialize(DiagnosticJPanelCollection.class, new File("./props/test_utility.xml"));
    DecoratedHeader header = new DecoratedHeader("eTIM Testing Suite", "Click on the desired tab and begin!", this.getClass().getResource("/images/logo.jpg"), Color.BLACK, Color.WHITE);
    JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
    tabs.setDoubleBuffered(true);
    tabs.addChangeListener(this.tabChangeListener);
    if ( null != jFrameInfo ) {
      // tabIndex only advances after addTab succeeds, so it keeps matching the pane's index even
      // when earlier panels failed; if several entries are marked selected, the last one wins.
      int tabIndex = -1;
      for (DiagnosticJPanel jpanel : jFrameInfo.jpanels) {
        try {
          JPanel panel = jpanel.createNewJPanel();
          panel.setBorder(new EmptyBorder(10, 10, 10, 10));
          tabs.addTab(jpanel.getName(), panel);
          ++tabIndex;
          if (jpanel.isSelected()) {
            tabs.setSelectedIndex(tabIndex);
          }
        }
        catch (Exception e) {
          log.error("error while loading JPanel: ", e);
        }
      }
    }
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(header, BorderLayout.NORTH);
    contentPane.add(tabs, BorderLayout.CENTER);
    this.setContentPane(contentPane);
    // The same value is used for size and minimum size, so the window cannot be shrunk below
    // 900x620.
    Dimension size = new Dimension(900, 620);
    this.setSize(size);
    this.setMinimumSize(size);
    this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    tabChangeListener.stateChanged(new ChangeEvent(tabs));
  }
}
