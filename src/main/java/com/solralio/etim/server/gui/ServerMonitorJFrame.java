/*
 * Swing launcher window that starts an external eTIM server process, shows the text its monitor
 * reports, and stops the server or exits through signal files written under ./signal. Start runs
 * the LaunchData command with Runtime.exec and passes the process and a Monitor to a Processor on
 * a new thread. The Monitor calls update, which appends text and, once the process has ended,
 * clears the running flag. Stop writes a SHUTDOWN file and starts a polling thread and a watchdog
 * that destroys the process after about 290 seconds. Closing goes through a modal dialog whose Yes
 * answer, via MonitorForClose, waits for shutdown and then exits the JVM, and the two boolean
 * flags are shared by the event thread and these background threads.
 */
package com.solralio.etim.server.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.commons.wizard.panels.util.PanelsUtil;
import com.solralio.etim.shared.ETIMManifest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Level;

/** ServerMonitorJFrame
* <P>
*      This class provides the frame to launch the server
*         <BR> - eTIM Server.
* <P>
*/

public class ServerMonitorJFrame extends JFrame implements ActionListener,
                                                    WindowListener,
                                                    ItemListener,
                                                    Observer
{
    private static final long serialVersionUID = 1L;

    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ServerMonitorJFrame.class);

    private JLabel _lbleTIMServerClassPath;
    private JTextField _txteTIMServerClassPath;
    private JButton _btneTIMServerStart, _btneTIMServerStop;
    private JCheckBox _cbDebugOption;
    /**
     * Read-only output area. It is cleared on every Start and appended to only from runnables
     * queued on the event thread.
     */
    private CustomizedTextArea _textAreaForeTIMServer;
    private JScrollPane _scrollPaneForeTIMServer;
    /**
     * The five buttons share one ButtonGroup, so at most one level is selected. Selecting one
     * writes the matching LOG signal file while the server runs.
     */
    private JRadioButton _rbDebug, _rbInfo, _rbWarn, _rbError, _rbTrace;
    private JMenuBar _menuBar;
    private JMenu _menuFile;
    private JMenuItem _menuItemExit;
    /**
     * Set only by a successful launch and never reset, so the null checks elsewhere only tell
     * whether a launch has ever succeeded.
     */
    private Process _processeTIMServer;
    /**
     * A new Processor and thread pair is created on each successful Start and replaces the
     * previous pair.
     */
    private Processor _processoreTIMServer;
    private Thread _threadStarteTIMServer;
    private final Monitor _monitorForeTIM;

    /**
     * _bIseTIMStopClicked is true from a Stop click until toggleeTIMButtons clears it. While it is
     * true, the exit dialog is blocked and update leaves the buttons alone. _bIseTIMRunning is set
     * by a successful launch and cleared only in update, and every stop and shutdown loop polls
     * it.
     */
    private boolean _bIseTIMStopClicked, _bIseTIMRunning;
    /**
     * Holds the most recently opened confirmation dialog, which the closer thread in update closes
     * through taskCompleted.
     */
    private ModalDialog _dialog;
    /**
     * Passed to each ModalDialog so that its Yes button can trigger the shutdown-and-exit branch
     * of update.
     */
    private final MonitorForClose _monitorForClosingEvent;

    private final JFrame _frame;

    /**
     * The order matters. The components must exist before postChecks fills the classpath field and
     * before layoutComponents places them. The monitors are created and observed only after the
     * window is built.
     */
    public ServerMonitorJFrame()
    {
        getContentPane().setLayout(new BorderLayout());

        this.setTitle("eTIM Launcher " + ETIMManifest.VERSION);

        initComponents();
        postChecks();
        layoutComponents();

        // Registering this frame as observer makes both monitors report back through update.
        _monitorForeTIM = new Monitor();
        _monitorForeTIM.setName("Monitor for eTIM");
        _monitorForeTIM.addObserver(this);

        _monitorForClosingEvent = new MonitorForClose();
        _monitorForClosingEvent.addObserver(this);

        _frame = this;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Action events arrive on the event thread, so the level sync queued below runs only after
        // this handler returns. By then starteTIMServer has set the running flag, so the resulting
        // item event can write its LOG file.
        if(event.getSource() == _btneTIMServerStart)
        {
            log.debug("The eTIM START Button is clicked");

            // The level is read now, so the radio buttons mirror the launcher's own root log4j
            // level. Any level other than the five handled below, such as ALL or OFF, leaves the
            // selection as it was.
            final Level level = org.apache.log4j.Logger.getRootLogger().getLevel();

            SwingUtilities.invokeLater
            (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Selecting a button that is already selected fires no item event, so
                            // a LOG file is written only when the selection actually changes.
                            if(level == Level.TRACE)
                                {
                                    _rbTrace.setSelected(true);
                                    _rbTrace.requestFocusInWindow();
                                }
                                    else if(level == Level.DEBUG)
                                        {
                                            _rbDebug.setSelected(true);
                                            _rbDebug.requestFocusInWindow();
                                        }
                                            else if(level == Level.INFO)
                                                {
                                                    _rbInfo.setSelected(true);
                                                    _rbInfo.requestFocusInWindow();
                                                }
                                                    else if(level == Level.WARN)
                                                        {
                                                            _rbWarn.setSelected(true);
                                                            _rbWarn.requestFocusInWindow();
                                                        }
                                                            else if(level == Level.ERROR)
                                                                {
                                                                    _rbError.setSelected(true);
                                                                    _rbError.requestFocusInWindow();
                                                                }
                        }
                    }
            );

            // Clears the previous run's output before a new launch.
            _textAreaForeTIMServer.setText("");
            starteTIMServer();
            // If exec failed, the running flag keeps its old value. On a first launch it stays
            // false, so Start remains enabled and Stop stays disabled.
            _btneTIMServerStart.setEnabled(!_bIseTIMRunning);
            _btneTIMServerStop.setEnabled(_bIseTIMRunning);
        }
            else if(event.getSource() == _btneTIMServerStop)
                {
                    /*
                       * Whenever, the eTIM Stop button is pressed,
                       * the _bIseTIMStopClicked will be set to true.
                       * When the process ends, this variable is checked, so that
                       * the buttons are left to the stop threads to re-enable.
                       */

                    _btneTIMServerStop.setEnabled(false);
                    _bIseTIMStopClicked = true;

                    stopeTIMServer();
                }
                    else if(event.getSource() == _menuItemExit)
                        {
                            // Exit is ignored while a stop is in progress, the same rule
                            // windowClosing applies.
                            if(_bIseTIMStopClicked)
                            {
                                return;
                            }

                            openModalDialog();
                        }
    }

    /**
     * Writes an empty signal file named fileName under ./signal, resolved against the launcher's
     * working directory. It returns true without writing when no process was ever launched, when
     * the server is not running, or when the file already exists. It returns false for a null or
     * empty name and when creation fails. For example, with a running server,
     * createFile("SHUTDOWN") creates ./signal/SHUTDOWN and returns true, and a second call returns
     * true because the file exists.
     */
    private boolean createFile(String fileName)
    {
        if(null != fileName && 0 != fileName.length())
        {
            if(null == _processeTIMServer)
            {
                return true;
            }

            if(_bIseTIMRunning == false)
            {
                return true;
            }

            final String filePath = "./signal" + File.separator;

            final File file = new File(filePath, fileName);

            if(file.exists())
            {
                return true;
            }

            boolean bSuccess;

            try
            {
                // createNewFile returns false if the file exists by now. It throws IOException
                // when, for example, the ./signal directory is missing. Both cases end in false.
                bSuccess = file.createNewFile();
            }
            catch (IOException exception)
            {
                log.error(exception.getMessage(), exception);
                bSuccess = false;
            }

            if(!bSuccess)
            {
                log.error("Unable to create the File <" + fileName + ">");
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Builds the widgets and registers this frame as listener for both buttons, the five level
     * buttons and the Exit item. It must run before postChecks and layoutComponents, which read
     * these fields.
     */
    private void initComponents()
    {
        _lbleTIMServerClassPath = new JLabel("eTIM Server Classpath");

        _txteTIMServerClassPath = new BasicJTextField(10);
        _btneTIMServerStart = new JButton("Launch eTIM Server");
        _btneTIMServerStop = new JButton("Stop eTIM Server");

        _btneTIMServerStart.addActionListener(this);
        _btneTIMServerStop.addActionListener(this);

        _cbDebugOption = new JCheckBox("Show Debug Messages");
        _cbDebugOption.addItemListener(this);

        _textAreaForeTIMServer = new CustomizedTextArea(100);
        _scrollPaneForeTIMServer = new JScrollPane(_textAreaForeTIMServer);
        _textAreaForeTIMServer.setEditable(false);

        _rbTrace = new JRadioButton("Trace");
        _rbTrace.addItemListener(this);
        _rbDebug = new JRadioButton("Debug");
        _rbDebug.addItemListener(this);
        _rbInfo = new JRadioButton("Info");
        _rbInfo.addItemListener(this);
        _rbWarn = new JRadioButton("Warn");
        _rbWarn.addItemListener(this);
        _rbError = new JRadioButton("Error");
        _rbError.addItemListener(this);

        // Because the group makes the levels mutually exclusive, each change fires one item event
        // for the newly selected button and one for the deselected button.
        final ButtonGroup bg = new ButtonGroup();

        bg.add(_rbTrace);
        bg.add(_rbDebug);
        bg.add(_rbInfo);
        bg.add(_rbWarn);
        bg.add(_rbError);

        _menuBar = new JMenuBar();

        _menuFile = new JMenu("File");

        _menuItemExit = new JMenuItem("Exit");
        _menuItemExit.addActionListener(this);

        _menuFile.add(_menuItemExit);

        // Alt+F opens the File menu, and X then picks Exit.
        _menuFile.setMnemonic('f');
        _menuItemExit.setMnemonic('x');

        _menuBar.add(_menuFile);
    }

    @Override
    public void itemStateChanged(ItemEvent event)
    {
        if(event.getSource() == _rbDebug)
                {
                    if(_rbDebug.isSelected())
                    {
                        createFile("LOGDEBUG");
                    }
                }
                    else if(event.getSource() == _rbInfo)
                        {
                            if(_rbInfo.isSelected())
                            {
                                createFile("LOGINFO");
                            }
                        }
                            else if(event.getSource() == _rbWarn)
                                {
                                    if(_rbWarn.isSelected())
                                    {
                                        createFile("LOGWARN");
                                    }
                                }
                                    else if(event.getSource() == _rbError)
                                        {
                                            if(_rbError.isSelected())
                                            {
                                                createFile("LOGERROR");
                                            }
                                        }
                                            else if(event.getSource() == _rbTrace)
                                                {
                                                    if(_rbTrace.isSelected())
                                                    {
                                                        createFile("LOGTRACE");
                                                    }
                                                }
    }

    /**
     * Requests shutdown by writing the SHUTDOWN signal file. It also returns true when no server
     * is running, because createFile then returns true without writing.
     */
    private boolean killeTIM()
    {
        return createFile("SHUTDOWN");
    }

    /**
     * Places the classpath row at the top with the level buttons below it, and gives the rest of
     * the window to the output area.
     */
    private void layoutComponents()
    {
        final JPanel panelLaunch = new JPanel(new GridBagLayout());

        panelLaunch.add(_lbleTIMServerClassPath, PanelsUtil.getConstraints(0, 0, false));
        panelLaunch.add(_txteTIMServerClassPath, PanelsUtil.getConstraints(1, 0, false, true));
        panelLaunch.add(_btneTIMServerStart, PanelsUtil.getConstraints(2, 0, false));
        panelLaunch.add(_btneTIMServerStop, PanelsUtil.getConstraints(3, 0, true));

        panelLaunch.setBorder(null);

        final JPanel panelOption = new JPanel();

        panelOption.add(_rbDebug);
        panelOption.add(_rbInfo);
        panelOption.add(_rbWarn);
        panelOption.add(_rbError);
        panelOption.add(_rbTrace);

        panelOption.setBorder(null);

        final JPanel panelTop = new JPanel(new BorderLayout());
        panelTop.add(panelLaunch, BorderLayout.NORTH);
        panelTop.add(panelOption, BorderLayout.WEST);

        final JPanel panelMain = new JPanel(new BorderLayout());
        panelMain.add(panelTop, BorderLayout.NORTH);
        panelMain.add(_scrollPaneForeTIMServer, BorderLayout.CENTER);

        getContentPane().add(panelMain, BorderLayout.CENTER);

        this.setJMenuBar(_menuBar);

        this.addWindowListener(this);

        // pack sizes the frame before it is maximized. DO_NOTHING_ON_CLOSE hands the close button
        // to windowClosing, so the window does not close without going through the confirmation
        // dialog.
        pack();
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.setLocationRelativeTo(null);

        // Nothing is running at start-up, so only Start is enabled.
        _btneTIMServerStop.setEnabled(false);
    }

    /**
     * Builds a fresh confirmation dialog each time and shows it modally. setVisible blocks the
     * calling handler until the dialog is disposed, while Swing keeps dispatching other events.
     */
    private void openModalDialog()
    {
        _dialog = new ModalDialog(ServerMonitorJFrame.this, _monitorForClosingEvent);

        _dialog.setModal(true);
        _dialog.pack();
        _dialog.setLocationRelativeTo(ServerMonitorJFrame.this);
        _dialog.setVisible(true);
    }

    /**
     * Fills the classpath field from LaunchData. If LaunchData throws, the error is logged and
     * shown and the field keeps its empty starting text. A null or empty classpath only produces a
     * warning and leaves the field empty, so Start then passes an empty classpath to
     * getETIMServerCommand.
     */
    private void postChecks()
    {
        String eTIMClassPath = null;

        try
        {
            eTIMClassPath = LaunchData.getETIMClasspath();
        }
        catch (LaunchDataException exception)
        {
            log.error(exception.getMessage(), exception);
            JOptionPane.showMessageDialog(_frame, exception.getMessage(), null, JOptionPane.ERROR_MESSAGE);
            return;
        }

        if(null == eTIMClassPath || 0 == eTIMClassPath.length())
        {
            log.error("The ETIMCLASSPATHS is empty");
            JOptionPane.showMessageDialog(_frame, "The TI Classpath is empty.", null, JOptionPane.WARNING_MESSAGE);

            eTIMClassPath = "";
        }

        _txteTIMServerClassPath.setText(eTIMClassPath);
    }

    /**
     * Stops the server if one was ever launched, then polls the running flag once a second. It
     * returns only after the flag is false, so it always returns true, and it takes at least one
     * second even when nothing is running. Only the closer thread in update calls it, which keeps
     * the event thread free.
     */
    private boolean shutDownServers()
    {
        boolean bIsShutDown = false;

        boolean bContinue = true;

        // stopeTIMServer starts its own threads and returns at once; the loop below does the
        // waiting.
        if(null != _processeTIMServer)
        {
            stopeTIMServer();
        }

        // Wait, checking every second, until the eTIM Server is no longer running.
        while(bContinue)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException exception)
            {
                // This will occur only, when something abnormal happens,
                // and this usually will not happen.
            }

            if(!_bIseTIMRunning)
            {
                bIsShutDown = true;
                bContinue = false;
            }
                else
                    {
                        bIsShutDown = false;
                    }
        }

        return bIsShutDown;
    }

    /**
     * Launches the server from the current text of the classpath field, so edits to the field take
     * effect. On success it runs a Processor built from the new process and the shared output
     * monitor on a new thread, and marks the server as running. On IOException it shows the error
     * and returns, leaving the process field and the flag as any earlier launch left them.
     */
    private void starteTIMServer()
    {
        String eTIMClassPath = _txteTIMServerClassPath.getText();

        if(null == eTIMClassPath || 0 == eTIMClassPath.length())
        {
            eTIMClassPath = "";
        }

        String command = LaunchData.getETIMServerCommand(eTIMClassPath);

        final Runtime runtime = Runtime.getRuntime();

        try
        {

            // Runtime.exec with a single string splits the command on whitespace. The null
            // environment makes the child inherit this JVM's environment, and the working
            // directory is LaunchData.getETIM().
            _processeTIMServer = runtime.exec(command, null, new File(LaunchData.getETIM()));
        }
        catch (IOException exception)
        {
            log.error(exception.getMessage(), exception);
            JOptionPane.showMessageDialog(_frame, exception.getMessage(), "Error launching eTIM", JOptionPane.ERROR_MESSAGE);
            return;
        }

        _processoreTIMServer = new Processor(_processeTIMServer, _monitorForeTIM);
        _threadStarteTIMServer = new Thread(_processoreTIMServer, "GUILauncher@" + this.hashCode());
        // This replaces the name that was passed to the Thread constructor.
        _threadStarteTIMServer.setName("eTIM START THREAD");
        _threadStarteTIMServer.start();

        // The flag is set only after the thread has started, and this runs on the event thread.
        _bIseTIMRunning = true;
    }

    /**
     * Stops the server on background threads so the event thread never waits. A stop thread writes
     * the SHUTDOWN file and waits for the process to end, and a watchdog force-destroys the
     * process after about 290 seconds. Neither thread clears the running flag; both depend on
     * update clearing it once the monitor reports the end. Both finish through toggleeTIMButtons.
     */
    private void stopeTIMServer()
    {
        final Thread threadeTIMStop = new Thread
        (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ServerMonitorJFrame.this.setName("eTIM STOP THREAD");

                        /*
                           * Once the shutdown file is created, the eTIM Server
                           * may take some time to process the shutdown request.
                           */

                        boolean bContinue = true;

                        // killeTIM is true when the file was written, already existed, or no
                        // server is running. In the last case the flag is already false, so the
                        // first check after ten seconds ends the loop.
                        if(killeTIM() == true)
                        {
                            /*
                                   * Check every 10 seconds whether the eTIM Server process
                                   * has ended. The timeout thread below ends the wait
                                   * after about 5 minutes.
                                   */
                            while(bContinue)
                            {
                                try
                                {
                                    Thread.sleep(10000);
                                }
                                catch (InterruptedException exception)
                                {
                                    // We may get this InterruptedException-Waiting period between
                                    // file creation and the actual thread termination.
                                    continue;
                                }

                                // This is reached only after update has cleared the flag. The
                                // process is destroyed, Start is handed back and the loop ends. An
                                // interrupt from the watchdog only cuts a sleep short through the
                                // continue above, so the loop still ends only here.
                                if(!_bIseTIMRunning)
                                {
                                    if(null != _processeTIMServer)
                                    {
                                        _processeTIMServer.destroy();
                                    }
                                    toggleeTIMButtons();

                                    bContinue = false;
                                }
                            }
                        }
                            else
                                {
                                    /*
                                           * If the eTIM Server can't be shutdown, gracefully,
                                           * need to prompt the user with a Modal dialog; this time,
                                           * will be a Confirmation dialog box.
                                           */
                                    final int result =
                                            JOptionPane.showConfirmDialog(_frame,
                                                    "<html>Unable to send SHUTDOWN command to eTIM Server.<br><br>Click YES to end the server.</html>",
                                                    "Confirm",
                                                    JOptionPane.YES_NO_OPTION);

                                    // A No answer leaves the process running and only re-enables
                                    // Start and clears the stop flag.
                                    if(result != JOptionPane.YES_OPTION)
                                    {
                                        toggleeTIMButtons();
                                        return;
                                    }

                                    //if user wants to kill the process.
                                    _processeTIMServer.destroy();
                                    toggleeTIMButtons();
                                }
                    }

                }, "GUILauncher@" + this.hashCode()
        );

        // The watchdog started next keeps a reference to this thread so that it can interrupt it.
        threadeTIMStop.start();

        /*
           * Now, start another thread, which interrupts the thread
           * threadeTIMStop and destroys the eTIM Server process,
           * if it is still running after about 5 minutes.
           */
        new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Timing example: iteration starts at 1 and rises by one after each
                            // 10-second sleep in which the server is still running. It reaches 30
                            // after 29 sleeps, so the forced stop comes about 290 seconds after
                            // Stop.
                            final int waitingTime = 10 * 1000;
                            final int maxIterations = 30;
                            final int startIteration = 1;

                            int iteration = startIteration;
                            boolean bContinue = true;

                            while(bContinue)
                            {
                                try
                                {
                                    Thread.sleep(waitingTime);
                                }
                                catch (InterruptedException exception)
                                {
                                }

                                // Once the server has ended, the watchdog quits without touching
                                // the process or the buttons.
                                if(!_bIseTIMRunning)
                                {
                                    bContinue = false;
                                    continue;
                                }

                                iteration++;

                                // On timeout, the watchdog interrupts the stop thread's sleep,
                                // destroys the process and hands the buttons back. The stop thread
                                // may call toggleeTIMButtons again later, which sets the same
                                // state.
                                if(iteration == maxIterations)
                                {
                                    threadeTIMStop.interrupt();

                                    if(null != _processeTIMServer)
                                    {
                                        _processeTIMServer.destroy();
                                    }

                                    toggleeTIMButtons();

                                    bContinue = false;
                                }
                            }
                        }
                    }, "GUILauncher@" + this.hashCode()).start();
    }

    /**
     * Callable from any thread, because the change is queued to the event thread. It enables Start
     * and clears the stop flag but leaves Stop disabled, as the Stop click set it.
     */
    private void toggleeTIMButtons()
    {
        SwingUtilities.invokeLater
        (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _btneTIMServerStart.setEnabled(true);
                        _bIseTIMStopClicked = false;
                    }
                }
        );
    }

    /**
     * Called by the two monitors. For the output monitor, new text is appended through invokeLater
     * so the text area is touched only on the event thread. When the process has ended, the
     * running flag is cleared here, the only place it becomes false. The buttons are reset
     * directly only when no stop is in progress; otherwise the stop threads reset them.
     */
    @Override
    public void update(Observable observable, Object object)
    {
        if(observable == _monitorForeTIM)
        {
            if(_monitorForeTIM.isTextChanged())
            {
                // The text is read before queueing, so the runnable appends the value from the
                // time of the notification.
                final String strText = _monitorForeTIM.getTextForTextArea();

                SwingUtilities.invokeLater
                (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _textAreaForeTIMServer.append(strText);
                            }
                        }
                );
            }

            if(_monitorForeTIM.isProcessEnded())
            {
                _bIseTIMRunning = false;

                if(_bIseTIMStopClicked == false)
                {
                    // This part of the code will happen, when,
                    // the process ends abnormally on its own.
                    _btneTIMServerStop.setEnabled(false);
                    _btneTIMServerStart.setEnabled(true);
                }
            }
        }
            else if(observable == _monitorForClosingEvent)
                {

                    // This call will be made only when,
                    // the Yes option to close the entire thing from
                    // the Modal dialog.

                    new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ServerMonitorJFrame.this.setName("Thread Closer Observer");

                                        // shutDownServers blocks until the server is down, which
                                        // is why this runs on its own thread. The dialog is
                                        // disposed before the JVM exits.
                                        if(shutDownServers())
                                        {
                                            // Close the modal dialog box, and then, exit
                                            _dialog.taskCompleted();

                                            // System.exit ends the JVM, including any stop or
                                            // watchdog threads still sleeping.
                                            System.exit(0);
                                        }
                                    }
                                }, "GUILauncher").start();
                }

    }

    @Override
    public void windowActivated(WindowEvent event)
    {
    }

    @Override
    public void windowClosed(WindowEvent event)
    {
    }

    /**
     * The title-bar close button follows the same rule as Exit: it is ignored during a stop, and
     * otherwise the confirmation dialog decides.
     */
    @Override
    public void windowClosing(WindowEvent event)
    {
        // No confirmation dialog while the eTIM Server is being stopped.
        if(_bIseTIMStopClicked)
        {
            return;
        }

        openModalDialog();
    }

    @Override
    public void windowDeactivated(WindowEvent event)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent event)
    {
    }

    @Override
    public void windowIconified(WindowEvent event)
    {
    }

    @Override
    public void windowOpened(WindowEvent event)
    {
    }

    /**
     * Two-stage exit dialog: a Yes/No confirmation panel, replaced by an indeterminate progress
     * panel after Yes. Yes notifies the close monitor, which leads update to shut the server down
     * and then call taskCompleted. No, or Escape on the confirmation panel, just disposes the
     * dialog.
     */
    private class ModalDialog extends JDialog implements ActionListener, ContainerListener
    {
        private static final long serialVersionUID = 1L;

        private JLabel _lblMessage;
        private JButton _btnYes, _btnNo;
        private JProgressBar _progressBar;
        private JLabel _lblProgressMessage;

        private final MonitorForClose _monitorForClose;

        private JPanel _panelConfirmation, _panelProgressor;

        /**
         * The Observable must be a MonitorForClose, or the cast throws ClassCastException. The
         * components are built and laid out before the key listeners are attached, so the
         * recursion reaches every component that already exists.
         */
        public ModalDialog(JFrame frame, Observable observable)
        {
            super(frame, "Confirm Exit");

            _monitorForClose = (MonitorForClose)observable;
            getContentPane().setLayout(new BorderLayout());

            this.initComponents();
            this.layoutComponents();

            this.addContainerListener(this);
            this.addKeyListenerRecursively(ModalDialog.this);
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            if(event.getSource() == _btnYes)
            {
                // Swapping in the progress panel also turns Escape off, because the key adapter
                // disposes the dialog only while the confirmation panel is showing. validate lays
                // out the new content pane.
                ModalDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ModalDialog.this.setContentPane(_panelProgressor);
                ModalDialog.this.validate();

                // This fires the close monitor's notification, which this frame handles in update.
                _monitorForClose.intimateChange();
            }
                else if(event.getSource() == _btnNo)
                {
                    ModalDialog.this.dispose();
                }
        }

        /**
         * Field initializers run before the constructor body, so this adapter already exists when
         * the constructor registers it.
         */
        private final KeyAdapter escapeKeyAdapter = new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent event)
            {
                if(event.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    // Once the progress panel is showing, Escape is ignored, so an exit that has
                    // started cannot be cancelled from the keyboard.
                    if(ModalDialog.this.getContentPane() != _panelConfirmation)
                    {
                        return;
                    }

                    ModalDialog.this.dispose();
                }
            }
        };
                                                    
        @Override
        public void componentAdded(final ContainerEvent ce)
        {
            // Components added to the dialog later also get the Escape handler, together with
            // their children.
            addKeyListenerRecursively(ce.getChild());
        }

        @Override
        public void componentRemoved(ContainerEvent ce)
        {
            // No actions, if a component is removed
        }

        /**
         * Attaches the Escape adapter to c and, depth-first, to every descendant, so Escape works
         * wherever the focus is.
         */
        private void addKeyListenerRecursively(Component c)
        {
            c.addKeyListener(escapeKeyAdapter);
            if (c instanceof Container)
            {
                 for (Component child : ((Container) c).getComponents())
                 {
                      addKeyListenerRecursively(child);
                 }
            }
        }

        private void initComponents()
        {
            _lblMessage = new JLabel("<html>Exit Terminal Interface Launcher?<br><br><br>This will terminate the servers, if running.</html>", SwingConstants.LEFT);
            // The insets are top 10, left 10, bottom 20 and right 250; the wide right inset makes
            // the dialog wider.
            _lblMessage.setBorder(new EmptyBorder(10, 10, 20, 250));
            _btnYes = new JButton("Yes");
            _btnNo = new JButton("No");
            _btnYes.setPreferredSize(new Dimension(90, 25));
            _btnNo.setPreferredSize(new Dimension(90, 25));
            _btnYes.addActionListener(this);
            _btnNo.addActionListener(this);

            _lblProgressMessage = new JLabel("<html>It may take several minutes to close the application.<br><br>Please wait. . .</html>", SwingConstants.LEFT);
            _lblProgressMessage.setBorder(new EmptyBorder(10, 10, 20, 0));
            _progressBar = new JProgressBar();
            // The bar is indeterminate because shutDownServers reports no progress figure.
            _progressBar.setIndeterminate(true);
        }

        private void layoutComponents()
        {
            _panelConfirmation = new JPanel(new BorderLayout());
            _panelConfirmation.setBorder(new EmptyBorder(5, 8, 5, 8));

            final JPanel panelMessage = new JPanel();

            panelMessage.add(_lblMessage);

            final JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

            panelButtons.add(_btnYes);
            panelButtons.add(_btnNo);

            // The title-bar close button does nothing, so the dialog ends only through No, Escape
            // or taskCompleted.
            this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            this.setResizable(false);

            _panelConfirmation.add(panelMessage, BorderLayout.CENTER);
            _panelConfirmation.add(panelButtons, BorderLayout.SOUTH);

            _panelProgressor = new JPanel(new BorderLayout());
            _panelProgressor.setBorder(new EmptyBorder(5, 8, 20, 8));

            _panelProgressor.add(_lblProgressMessage, BorderLayout.CENTER);
            _panelProgressor.add(_progressBar, BorderLayout.SOUTH);

            // The confirmation panel is shown first; actionPerformed swaps in the progress panel.
            this.setContentPane(_panelConfirmation);
        }

        /**
         * Restores the normal cursor and disposes the dialog. The closer thread calls it after
         * shutDownServers returns and just before System.exit.
         */
        public void taskCompleted()
        {
            ModalDialog.this.setCursor(Cursor.getDefaultCursor());
            ModalDialog.this.dispose();
        }
    }
}
