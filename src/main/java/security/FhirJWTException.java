/*
 * Checked exception that wraps the cause when token generation fails.
 */
package security;

public class FhirJWTException extends Exception {
  private static final long serialVersionUID = 8329621142066028039L;

  FhirJWTException(String message, Throwable t) {
    super(message, t);
  }
}
