package com.a.fileutil;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Base64 text for HTTP headers and bodies, and decoding of Base64 replies as they stream in.
 */
public final class Base64 {

    private Base64() {}

    /**
     * Encodes the bytes on one line, with no line breaks.
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes the Base64 text read from the wrapped stream; line breaks and other characters
     * outside the alphabet are skipped.
     */
    public static class DecodingInputStream extends FilterInputStream {

        public DecodingInputStream(InputStream in) {
            super(java.util.Base64.getMimeDecoder().wrap(in));
        }
    }
}
