package com.solralio.etim.server.gui;

import java.util.Observable;

/**
 * The Objects of these class will be used by the observers to get informed
 * about the change in the contents of the text area or the end of the processes
 * on Objects of these class.
 * 
 */

public class Monitor extends Observable {

	/** Value for the text area */
	private String _strText;

	/** Flag that decides if the text in the text area has been changed or not */
	private boolean _bTextChanged;

	/**
	 * Flag that decides if the process that was associated along with these
	 * object has ended or not
	 */
	private boolean _bProcessesEnded;

	/** A string to identify the Monitor Object */
	private String _strObjectName;

	/**
	 * @return the _strText
	 */
	public String getTextForTextArea() {

		return _strText;
	}

	/**
	 * This method changes the flag, notify observers and then restores back the
	 * flag values to false.
	 */

	private void intimateChange() {
		// Observable notifies nothing unless setChanged was called first. Observers run
		// synchronously here, so both flags read true only during notification and are reset
		// afterwards.
		setChanged();
		notifyObservers();
		_bTextChanged = false;
		_bProcessesEnded = false;
	}

	/**
	 * @return the _bProcessesEnded
	 */
	public boolean isProcessEnded() {

		return _bProcessesEnded;
	}

	/**
	 * @return the _bTextChanged
	 */
	public boolean isTextChanged() {

		return _bTextChanged;
	}

	/**
	 * @param strObjectName
	 *            String that will be used to identify the Object.
	 */
	public void setName(String strObjectName) {

		_strObjectName = strObjectName;
	}

	/**
	 * @param bProcessEnded
	 *            the _bProcessesEnded to set
	 */
	public void setProcessEnded(boolean bProcessEnded) {

		// Setting false only clears the flag; observers are not notified.
		_bProcessesEnded = bProcessEnded;
		if (_bProcessesEnded) {
			intimateChange();
		}
	}

	/**
	 * @param textChanged
	 *            the _bTextChanged to set
	 */
	public void setTextChanged(boolean textChanged) {

		// Callers set the text first, then call this with true to publish it.
		_bTextChanged = textChanged;
		if (_bTextChanged) {
			intimateChange();
		}
	}

	/**
	 * @param text
	 *            the _strText to set
	 */
	public void setTextForTextArea(String text) {

		_strText = text;
	}

	/**
	 * @return String representation of the Monitor Object
	 */
	@Override
	public String toString() {
		// Falls back to "MONITOR" when no name was set.
		return (null != _strObjectName ? _strObjectName : "MONITOR");
	}

}
