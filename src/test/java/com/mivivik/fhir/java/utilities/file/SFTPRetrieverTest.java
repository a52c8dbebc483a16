/*
 * Tests SFTPRetriever against an in-process Apache SSHD server that listens on a free local port
 * and serves a temporary folder. One server and one SFTPBean are shared by every test: startServer
 * makes a client key the server accepts and a host key that it writes into a known_hosts file, so
 * the client can both log in and check the host. A fresh report.csv is written before each test
 * because the move test deletes it. The cases cover copying to a temp file, to a named file or
 * into a folder, moving, a missing remote file and a missing key file.
 */
package com.mivivik.fhir.java.utilities.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SFTPRetrieverTest {

    private static final byte[] CONTENT = "id;value\n1;42\n".getBytes();

    @TempDir
    static Path dir;

    private static SshServer server;
    private static SFTPBean sftpBean;
    private static Path remoteData;

    @BeforeAll
    static void startServer() throws Exception {
        // The server root is the parent "remote" folder, so the remote path /data/report.csv maps
        // to remoteData/report.csv.
        remoteData = Files.createDirectories(dir.resolve("remote/data"));

        // The private key is written in the format JSch reads, and the public half is the only key
        // the authenticator accepts.
        KeyPair clientKey = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        Path privateKey = dir.resolve("id_ecdsa");
        clientKey.writePrivateKey(privateKey.toString());
        // Builds the OpenSSH "type base64" text so it can be compared with PublicKeyEntry.toString
        // of the key the client offers.
        String clientPublicKey = clientKey.getKeyTypeString() + " "
                + Base64.getEncoder().encodeToString(clientKey.getPublicKeyBlob());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        java.security.KeyPair hostKey = generator.generateKeyPair();

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and getPort returns the real one after start.
        server.setPort(0);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Any user name is accepted; only the public key decides the login.
        server.setPublickeyAuthenticator((user, key, session) -> PublicKeyEntry.toString(key).equals(clientPublicKey));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(remoteData.getParent()));
        server.start();

        // A port other than 22 needs the "[host]:port" form, and the host key written here must
        // match the server's, otherwise host verification fails.
        Path knownHosts = Files.writeString(dir.resolve("known_hosts"),
                "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");

        sftpBean = new SFTPBean().setRemoteHost("127.0.0.1").setRemotePort(server.getPort())
                .setKnownHostsPath(knownHosts.toString()).setPrivateKeyPath(privateKey.toString())
                .setUsername("tester");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Runs before each test because moveDownloadsThenRemovesRemoteFile deletes the remote file and
     * test order is not fixed.
     */
    @BeforeEach
    void writeRemoteFile() throws Exception {
        Files.write(remoteData.resolve("report.csv"), CONTENT);
    }

    @Test
    void copiesToNewTempFile() throws Exception {
        try (SFTPRetriever retriever = new SFTPRetriever(sftpBean)) {
            String local = retriever.copyRemoteFileToTmpDirectory("/data/report.csv");

            assertArrayEquals(CONTENT, Files.readAllBytes(Path.of(local)));
            // Removes the downloaded temp file so the test leaves nothing behind.
            Files.delete(Path.of(local));
        }
    }

    @Test
    void copiesToFileOrIntoFolder(@TempDir Path localDir) throws Exception {
        try (SFTPRetriever retriever = new SFTPRetriever(sftpBean)) {
            String file = localDir.resolve("copy.csv").toString();
            assertEquals(file, retriever.copyRemoteFile("/data/report.csv", file));
            assertArrayEquals(CONTENT, Files.readAllBytes(Path.of(file)));

            // When the destination is an existing folder, the remote file name is kept, giving
            // localDir/report.csv.
            String inFolder = retriever.copyRemoteFile("/data/report.csv", localDir.toString());
            assertEquals(localDir.resolve("report.csv").toString(), inFolder);
            assertArrayEquals(CONTENT, Files.readAllBytes(Path.of(inFolder)));
        }
    }

    @Test
    void moveDownloadsThenRemovesRemoteFile(@TempDir Path localDir) throws Exception {
        try (SFTPRetriever retriever = new SFTPRetriever(sftpBean)) {
            String local = retriever.moveRemoteFile("/data/report.csv", localDir.toString());

            assertEquals(localDir.resolve("report.csv").toString(), local);
            assertArrayEquals(CONTENT, Files.readAllBytes(Path.of(local)));
            assertFalse(Files.exists(remoteData.resolve("report.csv")));
        }
    }

    @Test
    void missingRemoteFileThrowsSFTPException(@TempDir Path localDir) throws Exception {
        try (SFTPRetriever retriever = new SFTPRetriever(sftpBean)) {
            assertThrows(SFTPException.class, () -> retriever.copyRemoteFile("/data/missing.csv", localDir.toString()));
        }
    }

    @Test
    void missingKeyFileIsRejected() {
        // Host, port and user are left unset: the bad key path must already be rejected in the
        // constructor, before any connection.
        SFTPBean bean = new SFTPBean().setKnownHostsPath(sftpBean.getKnownHostsPath())
                .setPrivateKeyPath(dir.resolve("no_such_key").toString());

        assertThrows(IllegalArgumentException.class, () -> new SFTPRetriever(bean));
    }

}
