/*
 * Checks that SignatureVerifier accepts an MD5withRSA signature given in reversed byte order,
 * leaves the caller's array as it was, and refuses the signature once the checked data differs
 * from what was signed.
 */
package com.zalrorel.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import com.evvavel.util.TestPki;

class SignatureVerifierTest {

    @Test
    void acceptsTheSignatureInReversedByteOrderAndLeavesTheCallersBytes() throws Exception {
        KeyPair key = TestPki.rsa();
        X509Certificate certificate = TestPki.cert(new X500Principal("CN=Signer"), key.getPublic(), TestPki.ROOT,
                TestPki.ROOT_KEY.getPrivate(), 5, -1, 24, false, null);
        byte[] data = "package".getBytes();
        Signature signer = Signature.getInstance("MD5withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data);
        byte[] reversed = signer.sign();
        // Swaps bytes from both ends toward the middle; for an odd length the middle byte stays
        // where it is.
        for (int i = 0; i < reversed.length / 2; i++) {
            byte b = reversed[i];
            reversed[i] = reversed[reversed.length - 1 - i];
            reversed[reversed.length - 1 - i] = b;
        }
        // The verifier gets a copy, so the comparison below can show that the verifier did not
        // reverse the array in place.
        byte[] given = reversed.clone();

        SignatureVerifier verifier = new SignatureVerifier(certificate);
        verifier.update(data);
        assertTrue(verifier.verify(given));
        assertArrayEquals(reversed, given);
        // Feeding other data after the first verify makes the checked content differ from the
        // signed one, so the same signature must now fail.
        verifier.update("other".getBytes());
        assertFalse(verifier.verify(given));
    }
}
