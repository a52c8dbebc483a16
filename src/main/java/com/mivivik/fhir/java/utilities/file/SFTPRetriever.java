package com.mivivik.fhir.java.utilities.file;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files from one host over a single JSch session. The session connects on the first
 * transfer and is reused until close(). Each transfer opens its own SFTP channel.
 */
public class SFTPRetriever implements AutoCloseable {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private JSch jsch;
    private Session jschSession;

    private enum ACTION {
        COPY,

        MOVE

    }

    /**
     * Private so every instance goes through setUpSession and holds a session.
     */
    @SuppressWarnings("unused")
    private SFTPRetriever() {

    }

    /**
     * Creates a session for JSch sftp connection
     * 
     * @param sftpBean
     *             contains all required data for sftp connection
     * @throws SFTPException
     */
    public SFTPRetriever(SFTPBean sftpBean) throws SFTPException {
        setUpSession(sftpBean);
    }

    /**
     * Creates a session using the given JSch instance
     * 
     * @param pSftpBean
     * @param pJsch
     * @throws SFTPException
     */
    protected SFTPRetriever(SFTPBean pSftpBean, JSch pJsch) throws SFTPException {
        // Assigned before setUpSession so setupJSch reuses this instance instead of creating a new
        // JSch.
        jsch = pJsch;

        setUpSession(pSftpBean);

    }

    private void setUpSession(SFTPBean sftpBean) throws SFTPException {

        // Throws IllegalArgumentException, not SFTPException, when either file is missing. A null
        // path in the bean fails inside Paths.get.
        checkFilePathExists(Paths.get(sftpBean.getKnownHostsPath()));
        checkFilePathExists(Paths.get(sftpBean.getPrivateKeyPath()));

        try {
            jsch = setupJSch(sftpBean);
            // Only creates the session. No network connection happens until getSftpChannel.
            jschSession = jsch.getSession(sftpBean.getUsername(), sftpBean.getRemoteHost(), sftpBean.getRemotePort());
            // Limits authentication to the identity added in setupJSch.
            jschSession.setConfig("PreferredAuthentications", "publickey");

        } catch (JSchException ex) {
            throw new SFTPException("Unable to set up sftp session", ex);
        }
    }

    /**
     * @param remoteFilePath
     *             the absolute path from the remote system
     * @return local temp file where the remote file was copied to
     * @throws SFTPException
     */
    public String copyRemoteFileToTmpDirectory(String remoteFilePath) throws SFTPException {
        // An empty temp file is created first and is not a directory, so the download is written
        // to exactly that path.
        String localFilePath = createTempFile();

        return copyRemoteFile(remoteFilePath, localFilePath);
    }

    /**
     * 
     * @param remoteFilePath
     *             the absolute path from the remote system
     * @param localDestination
     *             Can be the fields full path or directory. If directory the
     *             remote fields filename is appended.
     * @return the localDestination path where remote file was copied into
     * @throws SFTPException
     *              If copy fails
     */
    public String copyRemoteFile(String remoteFilePath, String localDestination) throws SFTPException {

        return performSftp(ACTION.COPY, remoteFilePath, localDestination);
    }

    /**
     * 
     * @param remoteFilePath
     *             the absolute path from the remote system
     * @param localDestination
     *             Can be the fields full path or directory. If directory the
     *             remote fields filename is appended.
     * @return the localDestination path where remote file was copied into. It will be
     *         removed on the remote system
     * @throws SFTPException
     *              If copy or remove fails
     */
    public String moveRemoteFile(String remoteFilePath, String localDestination) throws SFTPException {

        return performSftp(ACTION.MOVE, remoteFilePath, localDestination);
    }

    private String performSftp(ACTION action, String remoteSource, String localDest) throws SFTPException {

        // Resolved before connecting. For example, directory /tmp/in and remote
        // /data/out/report.csv give /tmp/in/report.csv.
        localDest = getLocalFileAbsolutePath(remoteSource, localDest);

        ChannelSftp channelSftp = null;
        try {
            channelSftp = getSftpChannel();

            performSftpAction(action, remoteSource, localDest, channelSftp);

            channelSftp.exit();

            logger.info("Downloaded to: " + localDest);

        } catch (JSchException | SftpException ex) {
            throw new SFTPException("Unable to retrieve remote file via sftp", ex);
        } finally {
            // Only reached with a connected channel when an exception skipped the exit above.
            if (channelSftp != null && channelSftp.isConnected()) {
                channelSftp.exit();
            }
        }

        return localDest;
    }

    private void performSftpAction(ACTION action, String remoteSource, String localDest, ChannelSftp channelSftp)
            throws SftpException {

        if (action == ACTION.COPY) {

            channelSftp.get(remoteSource, localDest);

        } else if (action == ACTION.MOVE) {

            // The remote file is removed only after get returns, so a failed download leaves it in
            // place. If rm fails, the local copy exists but SFTPException is still thrown.
            channelSftp.get(remoteSource, localDest);
            channelSftp.rm(remoteSource);

        } else {
            throw new IllegalArgumentException(
                    String.format("ACTION '%s' has  not been implemented", action.toString()));
        }

    }

    private String getLocalFileAbsolutePath(String remoteSource, String localDest) {

        // A path that does not exist is not a directory, so it is used as the file name.
        if (Paths.get(localDest).toFile().isDirectory()) {
            String remoteFilename = Paths.get(remoteSource).getFileName().toString();
            localDest = Paths.get(localDest, remoteFilename).toString();
        }

        return localDest;
    }

    private String createTempFile() throws SFTPException {

        try {
            String tmpPrefix = this.getClass().getName() + "TmpFile";

            return Files.createTempFile(tmpPrefix, ".tmp").toString();

        } catch (IOException ex) {
            throw new SFTPException("Unable to create temporary file", ex);
        }
    }

    private void checkFilePathExists(Path filePath) {

        if (Files.notExists(filePath)) {
            String exceptionMessage = String.format("Path '%s' does not exist", filePath);
            throw new IllegalArgumentException(exceptionMessage);
        }
    }

    private JSch setupJSch(SFTPBean sftpBean) throws JSchException {

        // Static call, so it replaces the logger for every JSch user in the JVM.
        JSch.setLogger(new JSCHLogger());

        if (jsch == null) {
            jsch = new JSch();
        }

        return setupJSch(sftpBean, jsch);
    }

    private JSch setupJSch(SFTPBean sftpBean, JSch jsch) throws JSchException {
        jsch.setKnownHosts(sftpBean.getKnownHostsPath());
        jsch.addIdentity(sftpBean.getPrivateKeyPath());

        return jsch;
    }

    private ChannelSftp getSftpChannel() throws JSchException {

        // Connects only once. Later transfers reuse the open session.
        if (!jschSession.isConnected()) {
            jschSession.connect();
        }

        Channel sftp = jschSession.openChannel("sftp");

        sftp.connect();

        return (ChannelSftp) sftp;
    }

    @Override
    public void close() throws Exception {

        // A session that never connected is left as is.
        if (jschSession.isConnected()) {
            jschSession.disconnect();
        }

    }

    private class JSCHLogger implements com.jcraft.jsch.Logger {

        @Override
        public boolean isEnabled(int pLevel) {
            // Every JSch level, debug included, is forwarded at info level.
            return true;
        }

        @Override
        public void log(int pLevel, String pMessage) {
            logger.info(pMessage);
        }

    }

}
