/*
 * Checks a property set against its hex-encoded Signature property. publicKeyOf builds a public
 * key from X.509-encoded bytes, and verifySignature verifies the concatenated values against the
 * decoded signature.
 */
package navigation;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Utility class for signature verification.
 */

public final class SignatureVerifier 
{  
  public static byte[] hexToBytes (final String hex)
  {
    // BigInteger drops leading zero bytes and adds a sign byte when the top bit is set, e.g. "ff"
    // yields {0x00, 0xFF}.
    return new BigInteger(hex, 16).toByteArray();
  }
  
  public static java.security.PublicKey publicKeyOf 
  (
		final byte[] bytes, 
    final String  algorithm
  )
  {
  	KeyFactory keyFactory;
    try 
    {
      keyFactory = KeyFactory.getInstance(algorithm);
    	final X509EncodedKeySpec keySpec = 
        new X509EncodedKeySpec(bytes);
      return keyFactory.generatePublic(keySpec);
    } catch (final NoSuchAlgorithmException exc)
    {
      // An unknown algorithm or malformed key bytes give null rather than an exception.
      return null;      
    } catch (final InvalidKeySpecException exc)
    {
      return null;
    }     
 }

  public static boolean verifySignature 
  (
    final PublicKey               publicKey, 
    final ConcatenatedProperties  properties
  )
  {
    try
    {
      // The signature algorithm is looked up by the key's own algorithm name.
      final Signature signature = 
      	Signature.getInstance(publicKey.getAlgorithm());
      signature.initVerify(publicKey);
      // getBytes uses the platform default charset; concatValues omits the signature key, so the
      // signature does not cover itself.
      final byte[] props         = properties.concatValues().getBytes();
      signature.update(props, 0, props.length);
      final byte[] bytes         = 
        hexToBytes(properties.getProperty("Signature", "1"));
      return signature.verify(bytes);
    } catch (final SignatureException exc)
    {
      return false;
    } catch (final InvalidKeyException exc)
    {
      return false;
    } catch (final NoSuchAlgorithmException exc)
    {
      return false;
    }
  }
}
