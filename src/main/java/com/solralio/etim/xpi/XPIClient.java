/*
 * Manages one plain or TLS socket connection to a device at a fixed address and port, writing
 * string requests and reading back whatever bytes have arrived. Callers must call connect before
 * process, which writes the data, optionally reads a reply through readAvailable, then pauses 100
 * ms. readAvailable runs the blocking read on a shared cached thread pool and waits at most
 * timeout seconds. On timeout it cancels the read, reconnects and throws a cancellation
 * ETIMException. Socket factories are built lazily and shared by every instance through static
 * fields.
 */
package com.solralio.etim.xpi;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.ResultCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class XPIClient
{
    private static final Logger log = LoggerFactory.getLogger(XPIClient.class);
    /**
     * Created on first use in getSocketFactory and shared by all client instances: one for TLS and
     * one for plain sockets.
     */
    private static SocketFactory TheSSLSocketFactory;
    private static SocketFactory TheSocketFactory;
    /**
     * Runs the read task of each readAvailable call; a cached pool reuses idle threads for later
     * reads.
     */
    private static final Executor ThreadPool = Executors.newCachedThreadPool();

    private final String address;
    private final int port;
    private final boolean ssl;
    /**
     * Read timeout in seconds, passed to task.get in readAvailable.
     */
    private final int timeout;
    /**
     * Set by connect and replaced on each reconnect; the two stream fields wrap this socket's
     * streams.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Guards the creation of both shared socket factories.
     */
    private static final Object lock = new Object();

    private static SocketFactory getSocketFactory(boolean ssl)
    {
        if(ssl)
        {
            if (null == TheSSLSocketFactory)
            {
                log.debug("Creating SSLSocketFactory");
                synchronized (lock)
                {
                    try
                    {
                        // the JDK's default trust store checks the device's certificate
                        SSLContext sc = SSLContext.getInstance("TLS");
                        // Passing null for key managers, trust managers and the random source
                        // makes the context use the installed default for each.
                        sc.init(null, null, null);
                        TheSSLSocketFactory = sc.getSocketFactory();
                    }
                    catch (Exception ex)
                    {
                        log.error("Error initializing SSL: ", ex);
                        // A TLS setup failure ends the whole process with status 1 instead of
                        // throwing to the caller.
                        System.exit(1);
                    }
                }
            }
            return TheSSLSocketFactory;
        }
        else
        {
            if (null == TheSocketFactory)
            {
                log.debug("Creating SocketFactory");
                synchronized (lock)
                {
                    TheSocketFactory = SocketFactory.getDefault();
                }
            }
            return TheSocketFactory;
        }
    }
    
    public XPIClient(String address, int port, boolean ssl, int timeout)
    {
        this.address = address;
        this.port = port;
        this.ssl = ssl;
        this.timeout = timeout;
    }

    /**
     * Returns at once when already connected. Otherwise it opens a socket from the factory that
     * matches ssl and wraps both streams in buffers, so every write in process needs the flush.
     */
    public final void connect() throws ETIMException
    {
        if (isConnected())
        {
           return;
        }

        try
        {
            // createSocket(host, port) both creates and connects the socket, blocking until the
            // connection succeeds or throws.
            socket = getSocketFactory(ssl).createSocket(address, port);

            inputStream = new BufferedInputStream(socket.getInputStream());
            outputStream = new BufferedOutputStream(socket.getOutputStream());
        }
        catch (IOException e)
        {
            log.error("{}", e.getMessage());
            throw new ETIMException(e);
        }
    }

    /**
     * Closing the socket also closes its streams. The fields still point at the closed socket,
     * which isConnected then reports as disconnected.
     */
    public final void disconnect() throws ETIMException 
    {
        if (!isConnected())
        {
            return;
        }

        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            throw new ETIMException(e);
        }
    }

    public final boolean isConnected()
    {
        // Reflects only whether this side closed the socket; a peer that hung up is detected
        // instead by the EOF check in readAvailable.
        return null != socket && !socket.isClosed();
    }

    public final String process(String data, boolean expectResponse) throws ETIMException
    {
        if (!isConnected())
        {
            throw new ETIMException(new IOException("Client is not connected"));
        }

        try
        {
            // Null or empty data sends nothing, so process(null, true) only reads a pending reply.
            if (null != data && 0 < data.length())
            {
                // getBytes encodes with the platform default charset.
                outputStream.write(data.getBytes());
                outputStream.flush();
            }
            String response = expectResponse ? readAvailable() : "";

            // short pause after each exchange
            try
            {
                // Each exchange adds a fixed 100 ms delay; an interrupt ends it early and is only
                // logged.
                Thread.sleep(100);
            }
            catch(InterruptedException e)
            {
                log.error("{}", e.getMessage());
            }

            return response;
        }
        catch (IOException e)
        {
            log.error("{}", e.getMessage());
            throw new ETIMException(e);
        }
    }

    public String readAvailable() throws ETIMException
    {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                // Blocks until at least one byte arrives, and this wait is what the timeout
                // bounds; -1 means the stream has ended.
                int first = inputStream.read();
                if (-1 == first)
                {
                    throw new EOFException("connection closed by the device");
                }
                // Each byte is cast straight to a char, so byte value 0x41 becomes 'A' and values
                // up to 255 map to chars with the same code.
                StringBuilder sb = new StringBuilder(String.valueOf((char)first));

                // available counts only bytes readable without blocking, so a reply still in
                // transit is returned in part and its rest is left for the next read.
                int available = inputStream.available();

                while(0 < available--)
                {
                    sb.append((char)inputStream.read());
                }

                return sb.toString();
            }
        });

        try
        {
            ThreadPool.execute(task);
            // Waits up to timeout seconds; for example, a timeout of 30 gives up after 30 s.
            return task.get(timeout, TimeUnit.SECONDS);
        }
        catch(TimeoutException ex)
        {
            log.warn("operation timed out.  Canceling read operation");
            // Cancel interrupts the reader thread, and the connection is then closed and reopened
            // so later calls get fresh streams.
            task.cancel(true);
            log.info("killing existing connection");
            disconnect();
            log.info("re-establishing connection");
            connect();

            // The caller receives a CANCELATION result even though the connection has already been
            // restored.
            throw new ETIMException(ResultCode.CANCELATION, "TIMEOUT");
        }
        catch(Exception e)
        {
            // Any other failure, such as the EOF or an execution error, is wrapped without
            // reconnecting.
            log.error("error reading available bytes: {}", e.getMessage());
            throw new ETIMException(e);
        }
    }
}
