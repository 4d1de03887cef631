/*
 * Checks the pieces the licence check is built on. ConcatenatedProperties.concatValues produces
 * the text that is signed. SignatureVerifier rebuilds a public key from hex and checks the
 * Signature property against that text.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.Test;

public class SignatureVerifierTest {

  @Test
  public void concatValuesSortsKeysAndLeavesOutTheSignature() {
    // Keys sort as A, a, b and values are trimmed, so the result is "one" + "three" + "two". Both
    // signature keys are left out, although one has surrounding spaces and they differ in case.
    ConcatenatedProperties properties = new ConcatenatedProperties();
    properties.setProperty("b", " two ");
    properties.setProperty("A", "one");
    properties.setProperty("a", "three");
    properties.setProperty(" SIGNATURE ", "left out");
    properties.setProperty("Signature", "left out too");
    assertEquals("onethreetwo", properties.concatValues());
  }

  @Test
  public void verifiesASignedLicenceAndRefusesAChangedOne() throws Exception {
    // SHA1withDSA, which a DSA key verifies with, refuses keys larger than 1024 bits.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    // A 1024-bit key stays within the size limit noted above.
    generator.initialize(1024);
    KeyPair pair = generator.generateKeyPair();

    ConcatenatedProperties license = new ConcatenatedProperties();
    license.setProperty("Licensor", "Someone");
    license.setProperty("LicenseType", "Full");
    license.setProperty("Expires", "2999-01-01");
    Signature signer = Signature.getInstance("SHA1withDSA");
    signer.initSign(pair.getPrivate());
    signer.update(license.concatValues().getBytes());
    // The signature is stored as the hex form of its bytes read as a positive number, the same
    // form used for the key below.
    license.setProperty("Signature", new BigInteger(1, signer.sign()).toString(16));

    // The key's encoded bytes go through the same hex form and back, and the next line checks they
    // rebuild an equal key.
    String keyHex = new BigInteger(1, pair.getPublic().getEncoded()).toString(16);
    PublicKey key = SignatureVerifier.publicKeyOf(SignatureVerifier.hexToBytes(keyHex), "DSA");
    assertEquals(pair.getPublic(), key);
    assertTrue(SignatureVerifier.verifySignature(key, license));

    // Changing one value after signing changes the concatenated text, so the old signature must no
    // longer verify.
    license.setProperty("Expires", "2999-01-02");
    assertFalse(SignatureVerifier.verifySignature(key, license));
  }
}
