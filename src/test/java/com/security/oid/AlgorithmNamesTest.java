/*
 * Checks that AlgorithmNames.getName turns each listed digest OID into a name that MessageDigest,
 * with BouncyCastle registered first, can instantiate, and that the digest has the expected length
 * in bytes.
 */
package com.security.oid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.MessageDigest;
import java.security.Security;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class AlgorithmNamesTest {

    @Test
    void namesADigestForEachOidTheSignaturesUse() throws Exception {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        String sha2 = "2.16.840.1.101.3.4.2.";
        // Digest lengths in bytes; for example, 32 is a 256-bit digest.
        Map<String, Integer> lengths = Map.of("1.3.14.3.2.26", 20, sha2 + 1, 32, sha2 + 2, 48, sha2 + 3, 64,
                sha2 + 4, 28, sha2 + 6, 32, "1.3.36.3.2.1", 20);
        for (Map.Entry<String, Integer> e : lengths.entrySet()) {
            String name = AlgorithmNames.getName(e.getKey());
            // The returned name has to differ from the OID string it was given.
            assertNotEquals(e.getKey(), name);
            // The name is the failure message, so a wrong mapping shows which one.
            assertEquals(e.getValue(), MessageDigest.getInstance(name).getDigestLength(), name);
        }
    }
}
