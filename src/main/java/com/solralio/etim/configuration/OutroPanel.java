package com.solralio.etim.configuration;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Panel utilized to display save progress, error events and others at the end of configuration events
 * <p>
 */
public class OutroPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * user log textarea
     */
	private JTextArea logArea = new JTextArea();

    /**
     * estimated action progress
     */
	private JProgressBar progressBar = new JProgressBar();

    /**
     * Default constructor
     */
    public OutroPanel() {
		setDoubleBuffered(true);
        setLayout(new BorderLayout(0, 0));
		add(progressBar, BorderLayout.SOUTH);
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);

		logArea.setEditable(false);
		logArea.setFont(new Font("Monospaced", Font.PLAIN, 13));

		scrollPane.setViewportView(logArea);
	}

    /**
     * Append a given line to the end of the <strong>current log</strong>
     *
     * @param line new line to append
     */
	public void appendLine(final String line) {
		// Called from the save worker thread. invokeLater moves the append onto the event thread,
		// and lines appear in call order.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				logArea.append(line + "\r\n");
			}
		});
	}

    /**
     * Set current progress to 0
     */
    public void resetProgress() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {
                progressBar.setValue(0);
            }
        });
    }

    /**
     * Set max progress value
     *
     * @param max value which represents %100 done
     */
    public void setMaxProgress(int max) {
        // Unlike the other methods, this applies immediately, so it must be called on the event
        // thread. finish() does so before starting the worker.
        progressBar.setMaximum(max);

        this.invalidate();
    }

    /**
     * Set progress to maximum value
     */
    public void showMaxProgress() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {
                progressBar.setValue(progressBar.getMaximum());
            }
        });
    }

    /**
     * Updated progress based on a given increment
     *
     * @param increment increases the current progress value by this magnitude
     */
    public void updateProgress(final int increment) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {
                // The read-add-set runs on the event thread, so queued increments accumulate in
                // order.
                progressBar.setValue(progressBar.getValue() + increment);
            }
        });
    }
}
