/*
 * Draws the client ID table's Component cells, reusing one label and one button for every cell.
 * Column 1 copies text and icon from the JLabel stored in the model. All other columns show the
 * same Device Key button, whose clicks are handled by the editor.
 */
package com.solralio.etim.payment.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ClientIDTableRenderer implements TableCellRenderer {

  private final JButton btnRenderer;
  private final JLabel lblIcon;

  public ClientIDTableRenderer() {
    btnRenderer = new JButton("Device Key");
    btnRenderer.setPreferredSize(new Dimension(100, 100));
    lblIcon = new JLabel("");
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {

    // Column 1 holds the key status label
    if (column == 1) {
      // The value in column 1 must be a JLabel; anything else fails the cast. The shared label is
      // refilled on every call.
      lblIcon.setText(((JLabel) value).getText());
      lblIcon.setIcon(((JLabel) value).getIcon());
      return (lblIcon);
    } else {
      // Selection and focus are ignored, so every row's button looks the same.
      return (btnRenderer);
    }
  }

}
