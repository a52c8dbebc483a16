/*
 * Checked exception that wraps an SFTP failure with a message and its cause.
 */
package com.mivivik.fhir.java.utilities.file;

public class SFTPException extends Exception {

	private static final long serialVersionUID = -5550503891025022875L;

	public SFTPException(String message, Throwable t) {
        super(message, t);
    }

}
