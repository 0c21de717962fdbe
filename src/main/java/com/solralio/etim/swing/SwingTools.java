package com.solralio.etim.swing;

import com.solralio.etim.common.Data;
import com.solralio.etim.common.Strings;
import com.solralio.etim.common.Throwables;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for Swing
 * 
 *
 */
public class SwingTools
{
	/**
	 * One chooser is shared by every caller, so the last directory and selection state carry over
	 * from one use to the next.
	 */
	private static JFileChooser SharedFileChooser;

	/**
	 * Retrieve application default background color
	 * 
	 * @return
	 */
	public static Color getDefaultColor()
	{
		return new Color(255, 255, 204);
	}

	/**
	 * Retrive application default directory choser
	 * 
	 * @return
	 */
	public static JFileChooser getDirectoryFileChooser()
	{
		// The chooser is built on the first call only; every later call returns that same instance
		// in directory-only mode.
		if (null == SharedFileChooser)
		{
			SharedFileChooser = new JFileChooser();
			SharedFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		return SharedFileChooser;

	}

	/**
	 * Load image icon from the class resources
	 * 
	 * @param fileName
	 * @return
	 */
	public static ImageIcon getImageIcon(String fileName)
	{
		URL fileURL = getURL(fileName, SwingTools.class);
		ImageIcon icon = null;
		if (null != fileURL)
		{
			icon = new ImageIcon(fileURL);
		}
		return icon;
	}

	/**
	 * Returns null for a null name, for a missing resource, or when lookup throws (that case is
	 * logged). The name resolves relative to clazz's package unless it starts with '/'.
	 */
	public static URL getURL(String fileName, Class<?> clazz)
	{
		if (null == fileName)
		{
			return null;
		}
		URL fileURL = null;
		try
		{
			fileURL = clazz.getResource(fileName);
		}
		catch (Exception e)
		{
			log.error(Throwables.printStackTrace(e));
		}
		return fileURL;

	}

	private static final Logger log = LoggerFactory.getLogger(SwingTools.class);

	/**
	 * The whole text must match: digits, a point, then exactly two digits. "12.50" passes, while
	 * "12.5", ".50", "12" and "-1.00" fail, as does " 12.50" because only the blank check trims.
	 */
	private static final String AMOUNT_FORMAT_REGEX = "\\d+\\.\\d\\d";

	/**
	 * Validates user-entered amount component and throws an exception if it
	 * fails validation.
	 * 
	 * @param fieldText
	 * @param fieldTitle
	 * @param minValue
	 * @param maxValue
	 * @throws Exception
	 */
	public static void validateAmountField(JTextComponent fieldText, String fieldTitle, double minValue,
			double maxValue) throws Exception
	{
		String text = fieldText.getText();
		// A blank field passes without further checks; pair this with fieldHasValue when the
		// amount is mandatory.
		if (0 == text.trim().length())
		{
			return;
		}
		if (!Pattern.matches(AMOUNT_FORMAT_REGEX, text))
		{
			fieldText.requestFocusInWindow();
			throw new Exception(String.format("Incorrect amount format for %s%n%n", fieldTitle));
		}
		double value = Double.parseDouble(text);
		// A bound of 0 means that side is unchecked.
		if (0 != minValue && minValue > value)
		{
			fieldText.requestFocusInWindow();
			throw new Exception(String.format("Minimum value for %s is %.2f%n%n", fieldTitle, minValue));
		}
		if (0 != maxValue && maxValue < value)
		{
			fieldText.requestFocusInWindow();
			throw new Exception(String.format("Maximum value for %s is %.2f%n%n", fieldTitle, maxValue));
		}
	}

	/**
	 * Validates user-entered integer component and throws an exception if it
	 * fails validation.
	 * 
	 * @param name
	 * @param field
	 * @param minVal
	 * @param maxVal
	 * @throws Exception
	 */
	public static void validateIntegerField(String name, JTextField field, int minVal, int maxVal) throws Exception
	{
		String msg = null;
		// A blank field is accepted. A non-blank value is parsed untrimmed, so " 5" reports "is
		// not numeric".
		if (!Strings.isNullOrWhiteSpace(field.getText()))
		{
			try
			{

				int val = Integer.parseInt(field.getText());
				// The minimum is always enforced; the maximum only when it is positive, so 0 or
				// less means no upper limit.
				if (val < minVal)
				{
					msg = name + " value cannot be less than " + minVal;
				}
				else if (maxVal > 0)
				{
					if (val > maxVal)
					{
						msg = name + " value cannot be more than " + maxVal;
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				msg = name + " is not numeric";
			}
		}
		if (null != msg)
		{
			field.requestFocusInWindow();
			throw new Exception(msg);
		}
	}

	/**
	 * Validates user-entered Timeout component and throws an exception if it
	 * fails validation.
	 * 
	 * @param fieldText
	 * @param fieldTitle
	 * @throws Exception
	 */
	public static void validateTimeoutField(JTextComponent fieldText, String fieldTitle) throws Exception
	{
		try
		{
			// There is no blank check: empty text, padded text or values beyond int range all give
			// the "must be numeric" message.
			if (0 > Integer.parseInt(fieldText.getText()))
			{
				fieldText.requestFocusInWindow();
				throw new Exception(fieldTitle + " must be greater or equal to " + 0);
			}
		}
		catch (NumberFormatException ex)
		{
			fieldText.requestFocusInWindow();
			throw new Exception(fieldTitle + " must be numeric");
		}
	}

	/**
	 * Validates user-entered TCP Port component and throws an exception if it
	 * fails validation.
	 * 
	 * @param fieldText
	 * @throws Exception
	 */
	public static void validateTCPPortField(JTextComponent fieldText) throws Exception
	{
		String integerValue = fieldText.getText().trim();
		if (0 == integerValue.length())
		{
			fieldText.requestFocusInWindow();
			throw new Exception("Device Port is empty, please enter");
		}

		try
		{
			// Parsing as long lets a value such as 99999999999 reach the range message instead of
			// the numeric one.
			long port = Long.parseLong(integerValue);
			if (1 > port || 65535 < port)
			{
				fieldText.requestFocusInWindow();
				throw new Exception("Port should be a valid number between 1 and 65535");
			}
		}
		catch (NumberFormatException ex)
		{
			fieldText.requestFocusInWindow();
			throw new Exception("Port must be numeric");
		}

	}

	/**
	 * Validates user-entered client id component and throws an exception if it
	 * fails validation.
	 * 
	 * @param fieldText
	 * @throws Exception
	 */
	public static void validateClientIDField(JTextComponent fieldText) throws Exception
	{
		String text = fieldText.getText().trim();
		if (text.isEmpty())
		{
			fieldText.requestFocusInWindow();
			throw new Exception("Client ID is empty, please enter");
		}
		else if ("0".equals(text))
		{
			fieldText.requestFocusInWindow();
			throw new Exception("Client ID value cannot equal 0");
		}
		else if (text.length() > 16)
		{
			fieldText.requestFocusInWindow();
			throw new Exception("Client ID value cannot be greater than 16 numbers");
		}
		else if (!Data.isNumeric(text))
		{
			fieldText.requestFocusInWindow();
			throw new Exception("Client ID must be a number");
		}
	}

	/**
	 * Checks that the user-entered component is not empty and throws an
	 * exception if it is.
	 * 
	 * @param fieldText
	 * @param fieldTitle
	 * @throws Exception
	 */
	public static void fieldHasValue(JTextComponent fieldText, String fieldTitle) throws Exception
	{
		if (0 == fieldText.getText().trim().length())
		{
			fieldText.requestFocusInWindow();
			throw new Exception(fieldTitle + " is empty, please enter");
		}
	}

	public static void findAllChildComponents(final Container rootMonitorComponent,
			final List<JTextComponent> monitors)
	{
		// The walk is depth-first, with descendants added before their container. Results are
		// appended without clearing the list, so a repeated call adds duplicates.
		for (final Component component : rootMonitorComponent.getComponents())
		{
			if (component instanceof Container)
			{
				findAllChildComponents((Container) component, monitors);
			}

			if ((component instanceof JTextComponent))
			{
				monitors.add((JTextComponent) component);
			}
		}
	}

	private SwingTools()
	{
		// utility class, not instantiated
	}
}
