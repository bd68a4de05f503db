/*
 * Checks signatures with SHA1WithRSA against the certificate's key, reports any exception as a
 * failed check and, unlike its parent, does not retry with reversed bytes.
 */
package com.zalrorel.download;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

public class Sha1SignatureVerifier extends SignatureVerifier {

    public Sha1SignatureVerifier(X509Certificate certificate) throws InvalidKeyException, NoSuchAlgorithmException {
        super(certificate, "SHA1WithRSA");
    }
    
    @Override
    public boolean verify(byte[] signatureBytes)
    {
      try
      {
        return signature.verify(signatureBytes);
      } catch (Exception e) {}
      return false;
    }

}
