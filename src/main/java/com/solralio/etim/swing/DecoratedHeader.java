/*
 * Builds a banner whose header and description sit in a transparent inner panel at the centre, so
 * the band's background colour shows through, with an optional logo at the east edge. The text can
 * be changed later from any thread.
 */
package com.solralio.etim.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The title band at the top of the eTIM windows: a bold header, a description
 * below it and an image on the right.
 */
public class DecoratedHeader extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JLabel headerLabel = new JLabel();
	private final JLabel descriptionLabel = new JLabel();

	public DecoratedHeader(URL logo, Color background, Color foreground)
	{
		// Starts with an empty header and description, for callers that fill them in later through
		// setHeader and setDescription.
		this("", "", logo, background, foreground);
	}

	public DecoratedHeader(String header, String description, URL logo, Color background, Color foreground)
	{
		super(new BorderLayout(8, 2));
		setBackground(background);
		setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));

		headerLabel.setForeground(foreground);
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, 14f));
		descriptionLabel.setForeground(foreground);

		JPanel textPanel = new JPanel(new BorderLayout(2, 2));
		textPanel.setOpaque(false);
		textPanel.add(headerLabel, BorderLayout.NORTH);
		textPanel.add(descriptionLabel, BorderLayout.CENTER);
		add(textPanel, BorderLayout.CENTER);

		// A null logo leaves the east side empty, and the text then takes the full width.
		if (null != logo)
		{
			add(new JLabel(new ImageIcon(logo)), BorderLayout.EAST);
		}

		headerLabel.setText(header);
		descriptionLabel.setText(description);
	}

	public void setHeader(final String header)
	{
		// The label update is queued on the event dispatch thread, so the new text appears after
		// pending events rather than at once.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				headerLabel.setText(header);
			}
		});
	}

	public void setDescription(final String description)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				descriptionLabel.setText(description);
			}
		});
	}
}
