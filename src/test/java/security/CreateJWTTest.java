/*
 * Tests CreateJWT.generateEncodedToken, which signs an OAuth client assertion with a private RSA
 * JWK given as JSON text or as a file path. One 2048-bit key is made for all tests; the token is
 * checked against its public half, which requires subject and issuer to equal the client id, the
 * audience to equal the endpoint, RS256 signing, a token id and a lifetime of exactly 300 seconds.
 */
package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateJWTTest {
  private static final String CLIENT_ID = "client-42";
  private static final String ENDPOINT = "https://auth.example/token/oauth/token";

  private static RSAKey rsaKey;

  @BeforeAll
  static void generateKey() throws Exception {
    rsaKey = new RSAKeyGenerator(2048).generate();
  }

  private static void assertClientAssertion(String token) throws Exception {
    // With a null private key the algorithm can only verify; verify throws if the signature or any
    // required claim does not match.
    DecodedJWT jwt = JWT.require(Algorithm.RSA256(rsaKey.toRSAPublicKey(), null))
        .withSubject(CLIENT_ID)
        .withIssuer(CLIENT_ID)
        .withAudience(ENDPOINT)
        .build()
        .verify(token);
    assertEquals("RS256", jwt.getAlgorithm());
    assertNotNull(jwt.getId());
    // For example, iat 1000 and exp 1300 give the required 300 seconds.
    assertEquals(300, jwt.getExpiresAtAsInstant().getEpochSecond() - jwt.getIssuedAtAsInstant().getEpochSecond());
  }

  @Test
  void signsClientAssertionFromJwkText() throws Exception {
    assertClientAssertion(CreateJWT.generateEncodedToken(CLIENT_ID, ENDPOINT, rsaKey.toJSONString()));
  }

  @Test
  void signsClientAssertionFromJwkFile(@TempDir Path dir) throws Exception {
    Path jwkFile = Files.writeString(dir.resolve("key.jwk"), rsaKey.toJSONString());
    assertClientAssertion(CreateJWT.generateEncodedToken(CLIENT_ID, ENDPOINT, jwkFile));
  }

  @Test
  void rejectsTextThatIsNoJwk() {
    // Text that is not a JWK must fail with FhirJWTException.
    assertThrows(FhirJWTException.class, () -> CreateJWT.generateEncodedToken(CLIENT_ID, ENDPOINT, "<PRIVATE_JWK>"));
  }
}
