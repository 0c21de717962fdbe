/*
 * Runs the eTIM server as a child JVM for tests and offers the client helpers they use. start()
 * copies the current working directory into a new temporary folder, writes props/etim.properties
 * with two probed free ports and the given settings, writes any extra files, then launches the
 * launcher class with the test classpath. It polls the merged stdout and stderr file until the
 * ready line appears. home, the ports and that output file are what tests read afterwards; close()
 * only kills the process and leaves the folder in place. The static helpers send one request per
 * socket, read a stream to its end, and build a keystore and matching SSL context.
 */
package com.solralio.etim.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The eTIM server started as the README starts it (main/ETIMLauncher), in a
 * working directory of its own laid out like the installed folder, on free
 * ports of this machine.
 */
public final class ServerProcess implements AutoCloseable {

    /**
     * Temporary copy of the working directory; it is not deleted on close.
     */
    public final File home;
    public final int port;
    public final int monitorPort;
    private final Process process;
    private final File output;

    /** Copies the test working directory, writes props/etim.properties and starts the server. */
    public static ServerProcess start(Map<String, String> settings) throws Exception {
        return start(settings, java.util.Collections.<String, String>emptyMap());
    }

    /** The same, with more working-directory files (path -> text) written before the start. */
    public static ServerProcess start(Map<String, String> settings, Map<String, String> files) throws Exception {
        return new ServerProcess(settings, files);
    }

    private ServerProcess(Map<String, String> settings, Map<String, String> files) throws Exception {
        // The probe socket is closed before the port number is returned, so the server binds the
        // port later on its own.
        this.port = freePort();
        this.monitorPort = freePort();
        this.home = layOut(port, monitorPort, settings);
        // Written after layOut, so these files replace any copied file at the same path, for
        // example props/clientid.properties.
        for (Map.Entry<String, String> file : files.entrySet()) {
            write(file.getKey(), file.getValue());
        }
        output = new File(home, "server.out");
        // java() merges stderr into stdout, so server.out holds both streams.
        process = java("com.solralio.etim.main.ETIMLauncher").redirectOutput(output).start();
        // Gives the server 20 s to print its ready line and stops at once if the process has died,
        // putting the output in the exception message.
        long deadline = System.currentTimeMillis() + 20000;
        while (!output().contains("ETIM SERVER READY!")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("server did not start:\n" + output());
            }
            Thread.sleep(100);
        }
        // Leaves the server a short moment after the ready line before the first request.
        Thread.sleep(300);
    }

    /** A copy of the test working directory with props/etim.properties for the ports and settings. */
    public static File layOut(int port, int monitorPort, Map<String, String> settings) throws IOException {
        File home = Files.createTempDirectory("etim").toFile();
        // Copies everything under the current directory; the props folder must be among it, since
        // Files.write below does not create folders.
        copy(new File(".").toPath(), home.toPath());
        // The two ports come first and each setting follows as KEY=VALUE on its own line; the
        // result replaces any copied etim.properties as a whole.
        StringBuilder properties = new StringBuilder("PORT=" + port + "\nMONITOR_PORT=" + monitorPort + "\n");
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            properties.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        Files.write(new File(home, "props/etim.properties").toPath(), properties.toString().getBytes(StandardCharsets.UTF_8));
        return home;
    }

    /** A program of the classpath run in the server's working directory. */
    public ProcessBuilder java(String mainClass, String... args) {
        // Four fixed slots plus the arguments, for example five elements for the admin class with
        // SHUTDOWN.
        String[] command = new String[4 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        // Running in home makes relative paths such as props/ and signal/ resolve inside the copy.
        return new ProcessBuilder(command).directory(home).redirectErrorStream(true);
    }

    public String send(String request) throws IOException {
        return send(SocketFactory.getDefault(), port, request);
    }

    /** One request a connection; the server closes it after its response. */
    public static String send(SocketFactory factory, int port, String request) throws IOException {
        // The output side is never shut down, so read() ends only when the server closes the
        // connection.
        try (Socket socket = factory.createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return read(socket.getInputStream());
        }
    }

    public static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // in.read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        // Decoding once at the end keeps a multi-byte character that is split across two reads
        // whole.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public void write(String path, String text) throws IOException {
        // The path is relative to home, and its parent folder must already exist.
        Files.write(new File(home, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public String output() throws IOException {
        // Returns an empty string until the output file exists.
        return output.isFile() ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) : "";
    }

    public boolean waitForExit(int seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Kills the JVM without waiting for a clean shutdown.
        process.destroyForcibly();
    }

    /** A JKS keystore made with keytool, both passwords 123456 (the test panels' defaults). */
    public static void keystore(File file) throws IOException, InterruptedException {
        // Removes any file at the path, such as an empty placeholder, so keytool writes a new
        // keystore.
        file.delete();
        // The IP subject alternative name matches the address every helper connects to.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "etim", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore",
                file.getPath(), "-storetype", "JKS", "-storepass", "123456", "-keypass", "123456")
                .redirectErrorStream(true).start();
        // The output is read before waitFor so that a full pipe cannot block keytool.
        String output = read(keytool.getInputStream());
        if (0 != keytool.waitFor()) {
            throw new IllegalStateException(output);
        }
    }

    /** A context holding the keystore's key and trusting its certificate. */
    public static SSLContext sslContext(File keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore.toPath())) {
            keys.load(in, "123456".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "123456".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("SunX509");
        // Trusting the keystore's own entries makes its self-signed certificate acceptable to this
        // context.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each folder is created before
            // files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so the source and target paths need
                // not come from the same file system.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
