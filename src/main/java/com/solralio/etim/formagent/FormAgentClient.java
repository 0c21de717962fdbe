/*
 * Talks to a device over a plain or TLS socket using length-prefixed frames: two big-endian length
 * bytes, STX, payload, ETX and an XOR check byte. Callers connect first, then send with writeAll,
 * which resends on NAK and waits for an ACK byte. They receive with readAvailable, which reads one
 * frame on a pooled thread under a timeout and answers it with an ACK packet. The socket factories
 * are created lazily and shared by all instances, and a failed or timed-out read closes and
 * reopens the connection before throwing.
 */
package com.solralio.etim.formagent;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.ResultCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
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

final class FormAgentClient {

  private final static Logger log = LoggerFactory.getLogger(FormAgentClient.class);
  private static SocketFactory TheSSLSocketFactory;
  private static SocketFactory TheSocketFactory;
  private static final Executor ThreadPool = Executors.newCachedThreadPool();
  private static final char STX = (char) 0x02;
  private static final char ETX = (char) 0x03;
  private static final char ACK = (char) 0x06;
  private static final char NAK = (char) 0x15;
  private static final int EOF = -1;
  /**
   * A complete framed reply: a length of 1 followed by the single ACK byte.
   */
  private static final byte[] ACK_PACKET = new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x06};
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  /**
   * How many times writeAll sends a message before it gives up after repeated NAKs.
   */
  private static final int MAX_NUM_NAKS = 0x03;
  private static final byte[] BAD_PACKET = new byte[]{(byte) 0x0f, (byte) 0x30};
  private static final byte[] HEARTBEAT = new byte[]{(byte) 0x11, (byte) 0x30};
  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;
  private final String address;
  private final int port;
  private final int timeout;
  private final boolean ssl;

  /**
   * Frames a payload as a two-byte big-endian length (payload plus STX, ETX and check byte), then
   * STX, payload, ETX and the LRC, which is the XOR of every payload byte and ETX but not STX. For
   * payload 0x41 0x42 the length is 5, giving 0x00 0x05 0x02 0x41 0x42 0x03 and LRC 0x41^0x42^0x03
   * = 0x00.
   */
  private static byte[] buildMessage(byte[] bytes) {
    int count = 0;
    byte[] output = new byte[bytes.length + 5];
    output[count++] = (byte) ((((short) (bytes.length + 3)) >> 8) & 0x00ff); //send length
    output[count++] = (byte) (((short) (bytes.length + 3)) & 0x00ff); //send length
    output[count++] = (byte) STX;
    byte LRC = 0;
    for (byte b : bytes) {
      output[count++] = b;
      LRC ^= b;
    }
    LRC ^= (byte) ETX;
    output[output.length - 2] = (byte) ETX;
    output[output.length - 1] = LRC;
    return output;
  }

  /**
   * Returns the shared factory for the chosen mode and creates it on first use; a TLS setup
   * failure ends the process with exit code 1.
   */
  private static SocketFactory getSocketFactory(boolean ssl) {
    if (ssl) {
      if (null == TheSSLSocketFactory) {
        log.debug("Creating SSLSocketFactory");
        synchronized (FormAgentClient.class) {
          try {
            // the JDK's default trust store checks the device's certificate
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments make init use the default key managers, trust managers and
            // SecureRandom.
            sc.init(null, null, null);
            TheSSLSocketFactory = sc.getSocketFactory();
          }
          catch (Exception e) {
            log.error("Error initializing SSL: ", e);
            System.exit(1);
          }
        }
      }
      return TheSSLSocketFactory;
    }
    else {
      if (null == TheSocketFactory) {
        log.debug("Creating SocketFactory");
        synchronized (FormAgentClient.class) {
          TheSocketFactory = SocketFactory.getDefault();
        }
      }
      return TheSocketFactory;
    }
  }

  public FormAgentClient(String address, int port, boolean isSSL, int timeout) {
    this.address = address;
    this.port = port;
    this.ssl = isSSL;
    this.timeout = timeout;
  }

  //<editor-fold defaultstate="collapsed" desc="Methods: connect, disconnect">
  public void connect() throws ETIMException {
    // Calling connect while the current socket is still open does nothing, so it can be called
    // repeatedly.
    if (null != this.socket && this.socket.isConnected() && !this.socket.isClosed()) {
      return;
    }
    try {
      this.socket = getSocketFactory(this.ssl).createSocket(this.address, this.port);
      this.socket.setKeepAlive(true);
      // Both streams are buffered, so each write below must be followed by flush to reach the
      // device.
      this.inputStream = new BufferedInputStream(this.socket.getInputStream());
      this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
    }
    catch (IOException e) {
      log.error("{}", e.getMessage());
      throw new ETIMException(e);
    }
  }

  public void disconnect() throws ETIMException {
    if (null == this.socket || this.socket.isClosed()) {
      return;
    }
    try {
      this.socket.close();
    }
    catch (IOException e) {
      log.error("{}", e.getMessage());
      throw new ETIMException(e);
    }
  }

  public final boolean isConnected() {
    return null != this.socket && !this.socket.isClosed();
  }
  //</editor-fold>

  public void writeAll(final byte[] bytes, boolean skipAckPacket) throws ETIMException {
    if (!this.isConnected()) {
      throw new ETIMException(new IOException("Client is not connected"));
    }
    try {
      if (null == bytes || 0 >= bytes.length) {
        return;
      }
      int c;
      boolean error = true;
      // resend the message on every NAK, up to MAX_NUM_NAKS attempts
      attempts:
      for (int i = 0; i < MAX_NUM_NAKS && error; ++i) {
        this.outputStream.write(buildMessage(bytes));
        this.outputStream.flush();
        // Bytes other than ACK, NAK or end of stream are ignored while waiting; a NAK jumps to the
        // next attempt, which resends the whole frame.
        while ((c = this.inputStream.read()) != ACK && EOF != c) {
          if (NAK == c) {
            continue attempts;
          }
        }
        if (EOF == c) {
          throw new EOFException("connection closed by the device");
        }
        error = false;
      }
      if (error) {
        throw new ETIMException(ResultCode.DEVICE_FAILURE, "transmission");
      }

      if(skipAckPacket==false){
          this.outputStream.write(ACK_PACKET);
          this.outputStream.flush();
      }
    }
    catch (IOException e) {
      log.error("{}", e.getMessage());
      throw new ETIMException(ResultCode.DEVICE_CONNECTION, e.getMessage());
    }
  }

  /**
   * Reads one frame on a pooled thread so the caller waits at most timeout seconds. The task reads
   * the two length bytes, reads exactly that many bytes and ACKs the frame. With stripFrame it
   * also drops the leading STX and the trailing ETX and check byte.
   */
  public byte[] readAvailable(final boolean stripFrame) throws ETIMException {
    final FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {

      @Override
      public byte[] call() throws Exception {
        byte[] output = EMPTY_BYTE_ARRAY;
        int c1 = FormAgentClient.this.inputStream.read();
        int c2 = FormAgentClient.this.inputStream.read();
        if ((c1 | c2) < 0) {
          throw new EOFException();
        }
        // Example: the bytes 0x00 0x05 give length 5, which covers STX, two payload bytes, ETX and
        // the check byte.
        short length = (short) ((c1 << 8) + (c2 << 0));
        byte[] msgBytes = new byte[length];
        new DataInputStream(FormAgentClient.this.inputStream).readFully(msgBytes, 0, length);
        FormAgentClient.this.outputStream.write(ACK_PACKET);
        FormAgentClient.this.outputStream.flush();
        // strip the STX, ETX & LRC bytes out of the bytes read
        if (msgBytes.length < 3) {
          output = new byte[0];
        }
        else {
          if (stripFrame) {
            output = new byte[msgBytes.length - 3];
            // Copying starts at index 1 to skip STX and stops three bytes short, which drops ETX
            // and LRC: a 5-byte frame yields 2 payload bytes.
            System.arraycopy(msgBytes, 1, output, 0, msgBytes.length - 3);
          }
          else {
            output = msgBytes;
          }
        }
        // heartbeats and bad packets are skipped, read the next message
        if (Arrays.equals(output, HEARTBEAT) || Arrays.equals(output, BAD_PACKET)) {
          // Recursing reads the next frame inside the same task, so it shares the single timeout
          // the outer get is waiting on.
          return this.call();
        }
        return output;
      }
    });
    try {
      ThreadPool.execute(task);
      return task.get(this.timeout, TimeUnit.SECONDS);
    }
    catch (TimeoutException e) {
      log.warn("operation timed out.  Canceling read operation");
      task.cancel(true);
      log.info("killing existing connection");
      this.disconnect();
      log.info("re-establishing connection");
      this.connect();
      throw new ETIMException(ResultCode.CANCELATION, "TIMEOUT");
    }
    catch (Exception e) {
      log.info("killing existing connection");
      this.disconnect();
      log.info("re-establishing connection");
      this.connect();
      log.error("error reading available bytes: {}", e.getMessage());
      throw new ETIMException(e);
    }
  }
}
