package com.solralio.etim.server.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

/**
 * This utility class reads the standard output and error streams of a process
 * and passes the text on to a Monitor.
 * 
 */

public class Processor implements Runnable {

	/** Inner class that creates the streamer to read information */
	private final class OutputStreamer implements Runnable {

		/** Stream the data is read from */
		private final InputStream _inputStream;

		/** Monitor informed about the text read */
		private final Monitor _monitor;

		/**
		 * @param inputStream
		 *            Input Stream to read from
		 * @param monitor
		 *            Observer interface to get hold text area changes
		 */
		public OutputStreamer(final InputStream inputStream,
				final Observable monitor) {
			super();
			this._inputStream = inputStream;
			// The observable must be a Monitor, otherwise construction fails with
			// ClassCastException.
			this._monitor = (Monitor) monitor;
		}

		@Override
		public void run() {
			// Reads up to 10 bytes at a time; each chunk becomes one text update, decoded with the
			// default charset.
			byte[] bBuffer = new byte[10];
			int nBytesRead;

			try {
				nBytesRead = _inputStream.read(bBuffer);

				while (-1 != nBytesRead) {
					// stdout and stderr share the monitor: one text at a time
					synchronized (_monitor) {
						_monitor.setTextForTextArea(new String(bBuffer, 0,
								nBytesRead));
						_monitor.setTextChanged(true);
					}
					nBytesRead = _inputStream.read(bBuffer);
				}

			} catch (IOException ignore) {
				// A read error ends streaming the same way end of stream does.
				; // ignore
			}

			// Runs once per stream, so observers get one process-ended notification for stdout and
			// one for stderr.
			synchronized (_monitor) {
				_monitor.setTextChanged(false);
				_monitor.setProcessEnded(true);
			}
		}
	}

	/**
	 * Process object of the executing process
	 */
	private final Process _process;

	/** Observable interface */
	private final Observable _observable;

	/**
	 * @param process
	 *            Process Object associated with the text view
	 * @param observable
	 *            Observable Object that will be Observed to get the changes in
	 *            the text view.
	 */
	public Processor(final Process process, final Observable observable) {
		super();
		this._process = process;
		this._observable = observable;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		final Thread stdout = new Thread(new OutputStreamer(_process
				.getInputStream(), _observable),
				"STDOut@" + this.hashCode());
		stdout.setName("STDOut OutPutStreamer for" + _observable.toString()
				+ ">");

		final Thread stderr = new Thread(new OutputStreamer(_process
				.getErrorStream(), _observable),
				"STDErr@" + this.hashCode());
		stderr.setName("Error OutPutStreamer for" + _observable.toString()
				+ ">");
		// Both streams are drained on their own threads, so run returns at once and the child is
		// not stalled by a full output pipe.
		stderr.start();
		stdout.start();
	}
}
