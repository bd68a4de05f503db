/*
 * Low-level helpers inherited by FileOps and FileBytes, together with the retry and size constants
 * they use. Data moves between byte arrays, streams and NIO channels in three ways: exact-length
 * reads that fail with EOFException when input ends early, whole-stream reads that gather chunks
 * and join them, and chunked or buffered writes and copies. The closing helpers differ: closeAll
 * logs and swallows close errors, while closeIfNotNull lets them propagate.
 */
package com.a.fileutil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.app.logging.LogWriter;

/**
 * StreamUtils — low-level stream copying, reading, and closing helpers.
 *
 * <p><b>Provides:</b></p>
 * <ul>
 *   <li>{@link #writeAll} — chunked stream writing with flush</li>
 *   <li>{@link #readFully} / {@link #readChannelFully} — exact-read helpers</li>
 *   <li>{@link #readAllBytes} — read an entire stream into a byte array</li>
 *   <li>{@link #copy(InputStream, OutputStream)} — stream-to-stream copy</li>
 *   <li>{@link #closeIfNotNull} / {@link #closeAll} — resource cleanup</li>
 * </ul>
 *
 * <p>This class is the base of {@link FileOps} and {@link FileBytes}.</p>
 */
public class StreamUtils {

    /**
     * Retry timing shared by the FileOps loops: up to MAX_RETRIES attempts with RETRY_DELAY_MS
     * milliseconds between them.
     */
    protected static final int RETRY_DELAY_MS = 300;
    protected static final int MAX_RETRIES = 100;
    protected static final int SMALL_BUFFER_SIZE = 100;
    protected static final int TINY_BUFFER_SIZE = 100;
    /**
     * BYTES_PER_KB and BYTES_PER_MB are the thresholds FileNameUtils.formatSize uses to choose its
     * divisor.
     */
    public static final int BYTES_PER_MB = 1024 * 1024;
    public static final int BYTES_PER_KB = 1024;
    public static final int SIZE_100_KB = 100 * BYTES_PER_KB;
    /**
     * 2 MiB (2,097,152 bytes) is the largest single write call made by writeAll.
     */
    private static final int CHUNK_SIZE = BYTES_PER_MB * 2;

    protected StreamUtils() {}

    // ── Stream writing ─────────────────────────────────────────────────────

    public static void writeAll(byte[] content, OutputStream os) throws IOException {
        // Arrays below CHUNK_SIZE are written in one call, and larger ones in CHUNK_SIZE slices;
        // for example, 5 MiB is written as 2 MiB, 2 MiB and 1 MiB. The stream is flushed in both
        // cases but left open.
        if (content.length < CHUNK_SIZE) {
            os.write(content);
        } else {
            for (int i = 0; i < content.length; ) {
                int chunk = Math.min(CHUNK_SIZE, content.length - i);
                os.write(content, i, chunk);
                i += chunk;
            }
        }
        os.flush();
    }

    // ── Fixed-size reading ─────────────────────────────────────────────────

    public static byte[] readFully(InputStream is, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        // A stream may return fewer bytes than asked, so reads repeat at the advancing offset
        // until n bytes are in. n = 0 returns an empty array without reading.
        while (off < buf.length) {
            int read = is.read(buf, off, buf.length - off);
            if (read == -1) {
                throw new EOFException("Expected " + buf.length + " bytes but read only " + off);
            }
            off += read;
        }
        return buf;
    }

    public static byte[] readChannelFully(ReadableByteChannel rbc, int n) throws IOException {
        // The buffer comes back filled to position n, and the returned backing array is exactly n
        // bytes long.
        ByteBuffer buf = readChannelBuffer(rbc, n);
        buf.flip();
        return buf.array();
    }

    public static ByteBuffer readChannelBuffer(ReadableByteChannel rbc, int n) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(n);
        int off = 0;
        // Each channel read advances the buffer position itself, so off only tracks progress for
        // the loop test and the EOF message.
        while (off < n) {
            int read = rbc.read(buf);
            if (read == -1) {
                throw new EOFException("Expected " + n + " bytes but read only " + off);
            }
            off += read;
        }
        return buf;
    }

    public static int writeChannelFully(WritableByteChannel wbc, ByteBuffer buf) throws IOException {
        int written = 0;
        // Writes repeat until the counted bytes reach the buffer's limit, because one channel
        // write may send only part of the remaining bytes.
        while (written < buf.limit()) {
            int n = wbc.write(buf);
            written += n;
        }
        return written;
    }

    // ── Full-stream reading ────────────────────────────────────────────────

    public static byte[] readAllBytesAndMaybeClose(InputStream is, boolean closeStream) throws IOException {
        // Both entry points use a 10,240-byte read buffer; readAllBytes always closes the stream,
        // and this method closes it only when asked.
        return readAllBytesWithBuffer(is, new byte[10240], closeStream);
    }

    public static byte[] readAllBytes(InputStream is) throws IOException {
        return readAllBytesWithBuffer(is, new byte[10240], true);
    }

    public static byte[] readAllBytesWithBuffer(InputStream is, byte[] buf, boolean closeStream) throws IOException {
        try {
            List<byte[]> chunks = new ArrayList<>();
            int totalRead = 0;
            // Reading stops at the first read returning 0 or -1. Each read is copied out because
            // buf is reused; for example, reads of 10240, 10240 and 500 bytes give three chunks
            // and a 20,980-byte result filled in order.
            for (int len = is.read(buf); len > 0; len = is.read(buf)) {
                byte[] copy = new byte[len];
                System.arraycopy(buf, 0, copy, 0, len);
                chunks.add(copy);
                totalRead += len;
            }
            byte[] result = new byte[totalRead];
            int i = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, result, i, chunk.length);
                i += chunk.length;
            }
            return result;
        } finally {
            // Closing in finally through closeAll happens even when a read throws, and a close
            // error is only logged, so it does not replace the read's exception.
            if (closeStream) {
                closeAll(is);
            }
        }
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[51200];
        int length;
        // Copies until end of stream in 51,200-byte blocks; neither stream is flushed or closed
        // here.
        while ((length = is.read(buffer)) >= 0) {
            os.write(buffer, 0, length);
        }
    }

    // ── Resource cleanup ───────────────────────────────────────────────────

    @SafeVarargs
    public static <T extends AutoCloseable> void closeAll(T... closeables) {
        if (closeables == null) return;
        // Each non-null argument is closed in order; a failure is logged and the rest are still
        // closed, so nothing is thrown.
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    LogWriter.logError(e);
                }
            }
        }
    }

    public static void closeIfNotNull(Closeable closeable) throws IOException {
        if (closeable == null) return;
        closeable.close();
    }

    // ── Properties I/O ─────────────────────────────────────────────────────

    public static void storePropertiesWithComment(Properties props, OutputStream os, String comment)
            throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Properties.store writes its own timestamp comment line first; replaceAll on ^ matches
        // only the start of the text, so the escaped comment becomes one new first line ahead of
        // it. ISO-8859-1 is used in both directions, keeping the stored bytes unchanged.
        props.store(o, null);
        byte[] b = new String(o.toByteArray(), "ISO-8859-1")
                .replaceAll("^", "#" + TextUtil.escape(comment) + System.lineSeparator())
                .getBytes("ISO-8859-1");
        os.write(b);
    }

    // ── Drain ──────────────────────────────────────────────────────────────

    public static void drain(InputStream is) throws IOException {
        byte[] buf = new byte[51200];
        // Reads and discards everything up to end of stream without closing it.
        while (is.read(buf) > -1) {}
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        // The file is created in the default temporary directory; File.createTempFile rejects
        // prefixes shorter than three characters.
        return File.createTempFile(prefix, suffix);
    }
}
