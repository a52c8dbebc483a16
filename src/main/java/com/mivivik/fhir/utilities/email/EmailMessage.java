/*
 * Holds the subject, sender, body, recipient lists and attachment paths of one outgoing mail as a
 * mutable value object that the tests fill by chained setters and pass to EmailSender.sendMessage.
 */
package com.mivivik.fhir.utilities.email;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Content and recipients of one email for EmailSender. Setters return this so calls can be
 * chained. The lists start empty, so a message without CC, BCC or attachments can be sent.
 */
public class EmailMessage {

    private String subject;
    private String from;
    private String body;
    private List<String> to = new ArrayList<>();
    private List<String> cc = new ArrayList<>();
    /**
     * Addresses here receive the mail but, as EmailSenderTest checks, appear in no header of the
     * delivered message.
     */
    private List<String> bc = new ArrayList<>();
    private List<Path> attachments = new ArrayList<>();

    public String getSubject() {
        return subject;
    }

    public EmailMessage setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public EmailMessage setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getBody() {
        return body;
    }

    public EmailMessage setBody(String body) {
        this.body = body;
        return this;
    }

    public List<String> getTo() {
        // Getters return the live list, so a caller may add recipients directly instead of
        // replacing the list.
        return to;
    }

    public EmailMessage setTo(List<String> to) {
        // The given list is stored itself, not copied, so later changes to it show here; passing
        // null replaces the empty default.
        this.to = to;
        return this;
    }

    public List<String> getCc() {
        return cc;
    }

    public EmailMessage setCc(List<String> cc) {
        this.cc = cc;
        return this;
    }

    public List<String> getBc() {
        return bc;
    }

    public EmailMessage setBc(List<String> bc) {
        this.bc = bc;
        return this;
    }

    public List<Path> getAttachments() {
        return attachments;
    }

    public EmailMessage setAttachments(List<Path> attachments) {
        this.attachments = attachments;
        return this;
    }

}
