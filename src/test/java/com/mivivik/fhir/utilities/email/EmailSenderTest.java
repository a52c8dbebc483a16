/*
 * Tests EmailSender against a GreenMail SMTP server started fresh for each test on a free local
 * port. The port reaches the sender only through the mail.smtp.port system property, so the
 * property must be set after start and before sending. message() builds one mail with two To, one
 * Cc and one bc recipient plus a binary attachment. The tests check delivery to all four, a debug
 * mode that builds the mail without sending it, and rejection of a malformed sender address.
 */
package com.mivivik.fhir.utilities.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmailSenderTest {

    /**
     * The order is To, To, Cc, bc, which the debug test compares against the recipient order of
     * the built message.
     */
    private static final List<String> RECIPIENTS = List.of("first@example.org", "second@example.org",
            "copy@example.org", "hidden@example.org");

    /**
     * Bytes 0, 10 and 255 are not plain printable text, so the byte-exact comparison shows the
     * attachment arrived unchanged.
     */
    private static final byte[] ATTACHMENT = { 0, 1, 2, 10, (byte) 255 };

    private final SMTPBean smtpBean = new SMTPBean().setHost("127.0.0.1");

    private GreenMail greenMail;

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        greenMail.start();
        // A JVM-wide property: every EmailSender built later in this process picks up this port.
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
    }

    @AfterEach
    void stopServer() {
        greenMail.stop();
    }

    private EmailMessage message() throws Exception {
        return new EmailMessage().setSubject("Report").setFrom("sender@example.org").setBody("See attached.")
                .setTo(List.of(RECIPIENTS.get(0), RECIPIENTS.get(1))).setCc(List.of(RECIPIENTS.get(2)))
                .setBc(List.of(RECIPIENTS.get(3)))
                .setAttachments(List.of(Files.write(dir.resolve("data.bin"), ATTACHMENT)));
    }

    @Test
    void sendsToEveryRecipientWithAttachment() throws Exception {
        new EmailSender(smtpBean).sendMessage(message());

        for (String recipient : RECIPIENTS) {
            // GreenMail creates a user for each address it delivers to, so an inbox lookup shows
            // whether that recipient got exactly one mail.
            List<StoredMessage> inbox = greenMail.getManagers().getImapHostManager()
                    .getInbox(greenMail.getUserManager().getUserByEmail(recipient)).getMessages();
            assertEquals(1, inbox.size(), recipient);
            MimeMessage mail = inbox.get(0).getMimeMessage();
            assertEquals("Report", mail.getSubject());
            assertEquals("sender@example.org", ((InternetAddress) mail.getFrom()[0]).getAddress());
            assertEquals("copy@example.org", mail.getHeader("Cc", ","));
            // The bc recipient still received the mail, yet no Bcc header was delivered.
            assertNull(mail.getHeader("Bcc"));
            // The content is multipart: part 0 is the body text, part 1 the attachment named after
            // its file.
            Multipart parts = (Multipart) mail.getContent();
            assertEquals("See attached.", parts.getBodyPart(0).getContent());
            assertEquals("data.bin", parts.getBodyPart(1).getFileName());
            assertArrayEquals(ATTACHMENT, parts.getBodyPart(1).getInputStream().readAllBytes());
        }
    }

    @Test
    void debugBuildsMessageWithoutSending() throws Exception {
        EmailSender sender = new EmailSender(smtpBean, true);
        sender.sendMessage(message());

        assertEquals(0, greenMail.getReceivedMessages().length);
        // In debug mode the sender keeps the built message in its mime field, which this test can
        // read from the same package.
        assertEquals("Report", sender.mime.getSubject());
        // getAllRecipients lists To, then Cc, then Bcc, so matching RECIPIENTS shows that all four
        // were set on the message.
        assertEquals(RECIPIENTS, Arrays.stream(sender.mime.getAllRecipients()).map(Address::toString).toList());
    }

    @Test
    void malformedFromAddressIsRejected() throws Exception {
        EmailMessage message = message().setFrom("sender@@example.org");

        // The bad address fails while the message is built, so nothing reaches the server.
        assertThrows(AddressException.class, () -> new EmailSender(smtpBean).sendMessage(message));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

}
