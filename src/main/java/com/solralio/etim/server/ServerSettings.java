/*
 * A single shared map of the server's settings, reached through sharedInstance(). Each getter
 * hands its key and a fallback to the inherited PropertyMap lookup, and each setter writes the key
 * back with put. The switches are stored as the words ON and OFF, and the listening and monitor
 * ports fall back to 5015 and 5016.
 */
package com.solralio.etim.server;

import com.solralio.etim.shared.PropertyMap;

/**
 * The settings of the eTIM server, kept in props/etim.properties: the listening
 * port, the monitor port, the web server and SSL switches, and the keystore
 * that SSL uses.
 */
public final class ServerSettings extends PropertyMap {
    /**
     * Created eagerly when the class loads, so every caller of sharedInstance() works on the same
     * map; the private constructor keeps it the only instance.
     */
    static private final ServerSettings instance = new ServerSettings();
    static public final String DEFAULT_FILE_NAME = "./props/etim.properties";
    static public final String PORT = "PORT";
    static public final String MONITOR_PORT = "MONITOR_PORT";
    static public final String WEB_SERVER = "WEB_SERVER";
    static public final String SSL = "SSL";
    static public final String SSL_CERT_FILE_PATH = "SSL_CERT_FILE_PATH";
    static public final String SSL_CERT_ALGORITHM = "SSL_CERT_ALGORITHM";
    static public final String SSL_KEYPAIR_PASSWORD = "SSL_KEYPAIR_PASSWORD";
    static public final String SSL_KEYSTORE_PASSWORD = "SSL_KEYSTORE_PASSWORD";
    static public final int DEFAULT_PORT = 5015;
    static public final int DEFAULT_MONITOR_PORT = 5016;
    /**
     * SunX509 names a key-manager algorithm of the JDK's default provider; getSSLCertAlgorithm
     * passes it as the fallback for SSL_CERT_ALGORITHM.
     */
    static public final String DEFAULT_CERT_ALGORITHM = "SunX509";

    static public final ServerSettings sharedInstance() {
        return instance;
    }

    private ServerSettings() {}

    public int getPort() {
        return getInteger(PORT, DEFAULT_PORT);
    }

    public void setPort(int port) {
        put(PORT, port);
    }

    public int getMonitorPort() {
        return getInteger(MONITOR_PORT, DEFAULT_MONITOR_PORT);
    }

    public void setMonitorPort(int port) {
        put(MONITOR_PORT, port);
    }

    public boolean isWebServerEnabled() {
        return hasEnabled(WEB_SERVER, false);
    }

    public void setWebServerEnabled(boolean enabled) {
        // Written as ON or OFF rather than true or false; isWebServerEnabled reads it back through
        // hasEnabled, with false as its fallback.
        put(WEB_SERVER, enabled ? "ON" : "OFF");
    }

    public boolean isCommunicationModeSSL() {
        return hasEnabled(SSL, false);
    }

    public void setCommunicationModeSSL(boolean enabled) {
        // The SSL switch is written in the same ON/OFF form, so hasEnabled in
        // isCommunicationModeSSL reads both switches alike.
        put(SSL, enabled ? "ON" : "OFF");
    }

    public String getSSLCertFilePath() {
        return getString(SSL_CERT_FILE_PATH, "");
    }

    public void setCertFilePath(String path) {
        put(SSL_CERT_FILE_PATH, path);
    }

    public String getSSLCertAlgorithm() {
        return getString(SSL_CERT_ALGORITHM, DEFAULT_CERT_ALGORITHM);
    }

    public void setCertAlgorithm(String algorithm) {
        put(SSL_CERT_ALGORITHM, algorithm);
    }

    public String getKeyPairEntryPassword() {
        return getString(SSL_KEYPAIR_PASSWORD, "");
    }

    public void setKeyPairEntryPassword(String password) {
        put(SSL_KEYPAIR_PASSWORD, password);
    }

    public String getKeyStorePassword() {
        return getString(SSL_KEYSTORE_PASSWORD, "");
    }

    public void setKeyStorePassword(String password) {
        put(SSL_KEYSTORE_PASSWORD, password);
    }
}
