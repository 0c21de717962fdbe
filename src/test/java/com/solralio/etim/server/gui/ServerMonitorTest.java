/*
 * Drives the monitor's Processor and Monitor without a window: a process's output is fed into a
 * Monitor, and an Observer collects what it would show. The first test launches the server with
 * the LaunchData command in a folder from ServerProcess.layOut, waits for its output, and stops it
 * with a SHUTDOWN signal file. The second test checks that heavy output on stdout and stderr at
 * the same time arrives exactly once.
 */
package com.solralio.etim.server.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solralio.etim.server.ServerProcess;

import java.io.File;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServerMonitorTest {

    @Test
    public void startsTheServerShowsItsOutputAndStopsItBySignal() throws Exception {
        int port = ServerProcess.freePort();
        // Only the folder and settings come from ServerProcess; the process is started here with
        // the monitor's own command.
        File home = ServerProcess.layOut(port, ServerProcess.freePort(), Collections.<String, String>emptyMap());
        // as ServerMonitorJFrame launches the server and streams its output into its text area
        Process server = Runtime.getRuntime().exec(
                LaunchData.getETIMServerCommand(System.getProperty("java.class.path")), null, home);
        final Monitor monitor = new Monitor();
        // StringBuffer because the observer appends from the Processor thread while the test
        // thread reads.
        final StringBuffer shown = new StringBuffer();
        // A one-element array lets the anonymous observer set the flag; |= keeps it true once the
        // end is seen.
        final boolean[] ended = { false };
        monitor.addObserver(new Observer() {
            public void update(Observable observable, Object object) {
                // Appends only on text changes, so notifications of other kinds add no text.
                if (monitor.isTextChanged()) {
                    shown.append(monitor.getTextForTextArea());
                }
                ended[0] |= monitor.isProcessEnded();
            }
        });
        new Thread(new Processor(server, monitor)).start();
        try {
            waitFor(shown, "ETIM SERVER READY!");
            ServerProcess.send(javax.net.SocketFactory.getDefault(), port,
                    "<TRANSACTION><FUNCTION_TYPE>SERVER</FUNCTION_TYPE><COMMAND>STATISTICS</COMMAND></TRANSACTION>");
            // The server's output shows the response to the request.
            waitFor(shown, "<TOTAL_COUNT>1</TOTAL_COUNT>");

            assertTrue(new File(home, "signal/SHUTDOWN").createNewFile());
            assertTrue("the server process ends", server.waitFor(30, TimeUnit.SECONDS));
            // Gives the Processor time to notice the end and notify the observer.
            Thread.sleep(500);
            assertTrue("the monitor sees the end", ended[0]);
        } finally {
            server.destroyForcibly();
        }
    }

    private static void waitFor(StringBuffer shown, String text) throws InterruptedException {
        // Up to 200 polls at 100 ms, about 20 s.
        for (int i = 0; i < 200 && shown.indexOf(text) < 0; ++i) {
            Thread.sleep(100);
        }
        assertTrue(shown.toString(), shown.indexOf(text) >= 0);
    }

    @Test
    public void outputOnBothStreamsAtOnceIsShownOnceEach() throws Exception {
        // 100000 lines "o" on stdout while 100000 lines "e" go to stderr
        Process process = new ProcessBuilder("sh", "-c", "yes o | head -n 100000 & yes e | head -n 100000 >&2; wait").start();
        final Monitor monitor = new Monitor();
        // Counters indexed by character code; 128 covers 'o', 'e' and '\n', and a non-ASCII
        // character would overflow the array.
        final int[] shown = new int[128];
        monitor.addObserver(new Observer() {
            public void update(Observable observable, Object object) {
                if (monitor.isTextChanged()) {
                    String text = monitor.getTextForTextArea();
                    // Taking the lock keeps increments from separate update calls from being lost.
                    synchronized (shown) {
                        for (char c : text.toCharArray()) {
                            shown[c]++;
                        }
                    }
                }
            }
        });
        new Thread(new Processor(process, monitor)).start();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // 200000 newlines means 100000 from each stream; waits at most about 10 s.
        for (int i = 0; i < 100 && shown['\n'] < 200000; ++i) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        // Exact counts catch both lost and duplicated output.
        assertEquals(100000, shown['o']);
        assertEquals(100000, shown['e']);
    }
}
