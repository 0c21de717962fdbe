/*
 * Callback fired by ClientIDTableEditor when its Device Key button is pressed, with no arguments.
 */
package com.solralio.etim.payment.gui;

public interface DeviceKeyLoadListener {
	
	public void devicekeyloadActionPerformed();
}
