/*
 * Builds a MIME message from an EmailMessage and sends it over SMTP through the JavaMail default
 * session. The constructor writes the SMTP host into the JVM-wide system property mail.smtp.host,
 * and sendMessage reads the system properties when it gets the default session. The message gets
 * subject, sender, and TO, BCC and CC recipients, then a multipart body with the text first and
 * file attachments after it. In debug mode the message is built and kept in the mime field but not
 * transmitted.
 */
package com.mivivik.fhir.utilities.email;

import java.nio.file.Path;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * When true, sendMessage builds the message but skips Transport.send.
     */
    private boolean debug = false;

    /**
     * Replaced by the message built on each sendMessage call, so it can still be read after
     * sending or in debug mode.
     */
    protected MimeMessage mime;

    public EmailSender(SMTPBean smtpBean) {
        System.setProperty("mail.smtp.host", smtpBean.getHost());
    }

    public EmailSender(SMTPBean smtpBean, boolean debug) {
        this(smtpBean);
        this.debug = debug;
    }

    public void sendMessage(EmailMessage message) throws MessagingException {

        logger.info("Creating mime message to send...");

        // The default session is created once per JVM and then shared, so it uses the
        // mail.smtp.host value that was set when it was first created.
        Session session = Session.getDefaultInstance(System.getProperties());

        mime = createMimeMessage(session, message);

        if (debug) {
            logger.debug("Omitting transmit because debug is set to true");

        } else {
            logger.debug("trasmitting email...");

            Transport.send(mime);
        }

        // Also logged in debug mode, although nothing was transmitted.
        logger.info("Message sent...");
    }

    private MimeMessage createMimeMessage(Session session, EmailMessage message) throws MessagingException {

        MimeMessage mimeMessage = new MimeMessage(session);

        setSubject(message, mimeMessage);

        setFrom(message, mimeMessage);

        setToAddresses(message, mimeMessage);

        setBCAddresses(message, mimeMessage);

        setCCAddresses(message, mimeMessage);

        Multipart multipart = new MimeMultipart();

        // The text part is added before the attachments, so it is always the first body part.
        multipart.addBodyPart(getBodyPart(message));

        addAttachments(message, multipart);

        mimeMessage.setContent(multipart);

        return mimeMessage;
    }

    private void setSubject(EmailMessage message, MimeMessage mime) throws MessagingException {

        logger.info("Email subject: " + message.getSubject());

        mime.setSubject(message.getSubject());
    }

    private void setFrom(EmailMessage message, MimeMessage mime) throws MessagingException {

        logger.info("Email from: " + message.getFrom());

        // A malformed sender address makes InternetAddress throw, so the message is not built.
        mime.setFrom(new InternetAddress(message.getFrom()));
    }

    private void addAttachments(EmailMessage message, Multipart multipart) throws MessagingException {

        // An empty attachment list leaves only the text part.
        for (Path attachmentPath : message.getAttachments()) {

            logger.info("Adding attachment " + attachmentPath.getFileName().toString());

            multipart.addBodyPart(getAttachmentPart(attachmentPath));
        }
    }

    private MimeBodyPart getAttachmentPart(Path attachmentPath) throws MessagingException {

        MimeBodyPart mimeBodyPart = new MimeBodyPart();

        DataSource source = new FileDataSource(attachmentPath.toFile());

        mimeBodyPart.setDataHandler(new DataHandler(source));
        // Uses only the last path element as the attachment name, so /tmp/a/report.pdf is attached
        // as report.pdf.
        mimeBodyPart.setFileName(attachmentPath.getFileName().toString());

        return mimeBodyPart;
    }

    private BodyPart getBodyPart(EmailMessage message) throws MessagingException {

        BodyPart mimeBodyPart = new MimeBodyPart();
        mimeBodyPart.setText(message.getBody());

        return mimeBodyPart;
    }

    private void setToAddresses(EmailMessage message, MimeMessage mime) throws MessagingException, AddressException {

        logger.info("Email to: " + message.getTo());

        // Each address is parsed separately, and the first malformed one throws AddressException
        // and stops the build.
        for (String to : message.getTo()) {
            mime.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        }

    }

    private void setCCAddresses(EmailMessage message, MimeMessage mime) throws MessagingException, AddressException {

        logger.info("Email CC: " + message.getCc());

        for (String cc : message.getCc()) {
            mime.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
        }

    }

    private void setBCAddresses(EmailMessage message, MimeMessage mime) throws MessagingException, AddressException {

        logger.info("Email BCC: " + message.getBc());

        for (String bc : message.getBc()) {
            mime.addRecipient(Message.RecipientType.BCC, new InternetAddress(bc));
        }

    }

}
