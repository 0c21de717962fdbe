/*
 * Stand-in for the maker's com.solralio.commons library (GUIUtils), which no
 * registry serves: only the members eTIM calls, written from its callers.
 */
package com.solralio.commons;

import com.solralio.etim.swing.DecoratedHeader;

import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class GUIUtils {

	private GUIUtils() {
	}

	/** A title band: header, html description and icon, in the given colours. */
	public static JPanel getDecoratedHeader(String header, String htmlDescription, URL icon, Color background,
			Color foreground) {
		return new DecoratedHeader(header, htmlDescription, icon, background, foreground);
	}

	/** The platform's look and feel, with a plain dialog font throughout. */
	public static void setSystemLAFWithFonts() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			return;
		}
		FontUIResource font = new FontUIResource(Font.DIALOG, Font.PLAIN, 12);
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, font);
			}
		}
	}
}
