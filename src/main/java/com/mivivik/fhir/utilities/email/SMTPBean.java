/*
 * Carries only the SMTP host for EmailSender; the tests pass the port through the mail.smtp.port
 * system property.
 */
package com.mivivik.fhir.utilities.email;

/**
 * Connection settings for EmailSender. Setters return this so calls can be chained.
 */
public class SMTPBean {

    private String host;

    public String getHost() {
        return host;
    }

    public SMTPBean setHost(String host) {
        this.host = host;
        return this;
    }

}
