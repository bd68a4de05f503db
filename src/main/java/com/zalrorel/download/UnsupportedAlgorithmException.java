package com.zalrorel.download;

/**
 * Checked exception thrown when algorithm is unsupported.
 */
public class UnsupportedAlgorithmException extends Exception {
    
    private final String algorithm;
    public UnsupportedAlgorithmException(String algorithm) {
        super("Unsupported algorithm : " + algorithm);
        this.algorithm = algorithm;
    }
    
    /**
     * @return algorithm name
     */
    public String getAlgorithm() {
        return algorithm;
    }
}
