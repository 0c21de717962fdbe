package com.solralio.etim.server.gui;

import java.util.Observable;

/**
 * Objects of these class are used by the Observers to get notified about the
 * Close event in the Application.
 * 
 */

public class MonitorForClose extends Observable {

	/**
	 * This method notifies the observers when the close event is happening.
	 */
	public void intimateChange() {
		// Without setChanged, notifyObservers does nothing; observers run on the calling thread.
		setChanged();
		notifyObservers();
	}

	/**
	 * @return String representation of the Monitor Object
	 */
	@Override
	public String toString() {
		return "Observable for the CLOSE Event";
	}

}
