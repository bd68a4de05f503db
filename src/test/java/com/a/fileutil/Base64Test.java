/*
 * Checks that Base64.encode output, wrapped at 76 characters with CRLF and delivered in reads of
 * at most 7 bytes, decodes through Base64.DecodingInputStream back to the original 5000 random
 * bytes, so the decoder has to carry partial groups and skip line breaks across read boundaries.
 */
package com.a.fileutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Base64Test {

    @Test
    void roundTripThroughDecodingStreamWithSplitReads() throws IOException {
        byte[] data = new byte[5000];
        // A fixed seed gives the same data on every run.
        new Random(7).nextBytes(data);
        String text = Base64.encode(data);
        assertFalse(text.contains("\n"));
        // The reply arrives in pieces of 7 bytes, with line breaks as a server may send them.
        String wrapped = text.replaceAll("(.{76})", "$1\r\n");
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(wrapped.getBytes(StandardCharsets.US_ASCII))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each bulk read at 7 bytes splits 4-character groups and CRLF pairs
                // between calls.
                return super.read(b, off, Math.min(len, 7));
            }
        };
        assertArrayEquals(data, StreamUtils.readAllBytes(new Base64.DecodingInputStream(slow)));
    }
}
