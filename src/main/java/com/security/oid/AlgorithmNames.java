package com.security.oid;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of digest algorithms as MessageDigest.getInstance takes them.
 */
public final class AlgorithmNames {

    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        NAMES.put("1.3.14.3.2.26", "SHA-1");
        NAMES.put("2.16.840.1.101.3.4.2.1", "SHA-256");
        NAMES.put("2.16.840.1.101.3.4.2.2", "SHA-384");
        NAMES.put("2.16.840.1.101.3.4.2.3", "SHA-512");
        NAMES.put("2.16.840.1.101.3.4.2.4", "SHA-224");
        NAMES.put("2.16.840.1.101.3.4.2.6", "SHA-512/256");
        NAMES.put("1.3.36.3.2.1", "RIPEMD160");
    }

    private AlgorithmNames() {
    }

    /**
     * An OID not listed is returned unchanged; providers also know digests by their OID.
     */
    public static String getName(String oid) {
        return NAMES.getOrDefault(oid, oid);
    }
}
