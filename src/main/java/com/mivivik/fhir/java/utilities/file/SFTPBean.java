/*
 * Holds the settings for one SFTP connection: remote host and port, known-hosts file path, private
 * key path and user name. Each setter returns the same instance, so settings can be chained in one
 * expression. SFTPRetriever requires both file paths to exist before it sets up a session.
 */
package com.mivivik.fhir.java.utilities.file;

public class SFTPBean {
    
    private String remoteHost;
    /**
     * Stays 0 until set; no range check is made here.
     */
    private int remotePort;
    private String knownHostsPath;
    private String privateKeyPath;
    private String username;

    public String getRemoteHost() {
        return remoteHost;
    }

    public SFTPBean setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
        return this;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public SFTPBean setRemotePort(int remotePort) {
        this.remotePort = remotePort;
        return this;
    }

    public String getKnownHostsPath() {
        return knownHostsPath;
    }

    public SFTPBean setKnownHostsPath(String knownHostsPath) {
        this.knownHostsPath = knownHostsPath;
        return this;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public SFTPBean setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public SFTPBean setUsername(String username) {
        this.username = username;
        return this;
    }  
    
}
