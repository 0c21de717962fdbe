/*
 * Stand-in for the maker's com.solralio.commons library (wizard WizardFrame), which
 * no registry serves: a window that shows one WizardPanel at a time with Back, Next
 * and Cancel, calls the panel's hooks and moves to the panel that the panel names.
 */
package com.solralio.commons.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class WizardFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final Map<String, WizardPanel> _panels = new HashMap<String, WizardPanel>();
	private final Set<WizardPanel> _shownPanels = new HashSet<WizardPanel>();
	private final JPanel _cards = new JPanel(new CardLayout());
	private final JButton _btnBack = new JButton("< Back");
	private final JButton _btnNext = new JButton("Next >");
	private final JButton _btnCancel = new JButton("Cancel");
	private WizardPanel _currentPanel;
	private boolean _finishPanelReached;

	public WizardFrame(String title) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : new JButton[] { _btnBack, _btnNext, _btnCancel }) {
			button.addActionListener(this);
			buttons.add(button);
		}
		add(_cards, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setSize(700, 540);
		setLocationRelativeTo(null);
	}

	/** Each panel joins the frame that it is made for. */
	void addWizardPanel(WizardPanel panel) {
		_panels.put(panel.getPanelID(), panel);
		_cards.add(panel, panel.getPanelID());
	}

	public WizardPanel getWizardPanel(String panelID) throws WizardPanelNotFoundException {
		WizardPanel panel = _panels.get(panelID);
		if (null == panel) {
			throw new WizardPanelNotFoundException("The wizard has no panel " + panelID + ".");
		}
		return panel;
	}

	/**
	 * Hides the current panel and shows this one: its one-time execution the first
	 * time, then aboutToDisplay, and justDisplayed once it is on screen.
	 */
	public void showPanel(WizardPanel panel) {
		if (null != _currentPanel) {
			_currentPanel.aboutToHide();
		}
		_currentPanel = panel;
		_btnNext.setEnabled(true);
		if (_shownPanels.add(panel)) {
			panel.doOneTimeExecution();
		}
		panel.aboutToDisplay();
		_btnBack.setEnabled(!_finishPanelReached && null != panel.getBackPanelID());
		((CardLayout) _cards.getLayout()).show(_cards, panel.getPanelID());
		panel.justDisplayed();
	}

	/** Back, Next (once the panel validates) or Finish, and Cancel. */
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == _btnCancel) {
				dispose();
			} else if (event.getSource() == _btnBack) {
				showPanel(getWizardPanel(_currentPanel.getBackPanelID()));
			} else if (_currentPanel.validatePanel()) {
				if (_finishPanelReached) {
					dispose();
				} else {
					showPanel(getWizardPanel(_currentPanel.getNextPanelID()));
				}
			}
		} catch (WizardPanelNotFoundException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		}
	}

	public void setNextButtonEnabled(boolean enabled) {
		_btnNext.setEnabled(enabled);
	}

	public void setNextButtonText(String text) {
		_btnNext.setText(text);
	}

	public void setCancelButtonEnabled(boolean enabled) {
		_btnCancel.setEnabled(enabled);
	}

	/** On the last panel there is no way back, and Next reads Finish and closes the wizard. */
	public void setFinishPanelReached(boolean reached) {
		_finishPanelReached = reached;
		if (reached) {
			_btnNext.setText("Finish");
			_btnBack.setEnabled(false);
		}
	}

	public void requestFocusOnNextButton() {
		_btnNext.requestFocusInWindow();
	}
}
