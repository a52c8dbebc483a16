/*
 * Creates a signed RS256 JWT that asserts a client's identity to an authorization endpoint and is
 * valid for five minutes from creation. The private key is JWK JSON, passed either as text or read
 * from a file by the Path overload, which delegates to the String version. Key parsing failures
 * surface as FhirJWTException.
 */
package security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class CreateJWT {
  public static String generateEncodedToken(String clientId, String authEndpoint, String privateKey) throws FhirJWTException {
    try {

      RSAKey rsaKey = RSAKey.parse(privateKey);

      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) rsaKey.toPrivateKey();
      // The public key is null because this algorithm is used only to sign, never to verify.
      Algorithm algorithm = Algorithm.RSA256(null, rsaPrivateKey);
      // Allow 5 minutes time for expiration and issued fields
      Calendar calendar = Calendar.getInstance();
      Date issuedDate = calendar.getTime();
      calendar.add(Calendar.MINUTE, 5);
      Date expireDate = calendar.getTime();

      // A random UUID gives each token a distinct jti.
      return JWT.create()
          .withSubject(clientId)
          .withIssuer(clientId)
          // can be a string[] of valid audiences
          .withAudience(authEndpoint)
          .withJWTId(UUID.randomUUID().toString())
          .withExpiresAt(expireDate)
          .withIssuedAt(issuedDate)
          .sign(algorithm);
    } catch (ParseException | JOSEException ex) {
      throw new FhirJWTException("Error generating token", ex);
    }
  }
  public static String generateEncodedToken(String clientId, String authEndpoint, Path privateKeyPath) throws IOException, FhirJWTException {
    // Bytes are decoded with the platform default charset.
    String privateKey = new String(Files.readAllBytes(privateKeyPath));
    return generateEncodedToken(clientId, authEndpoint, privateKey);
  }
}
