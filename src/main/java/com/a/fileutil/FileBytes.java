package com.a.fileutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.app.logging.LogWriter;

/**
 * FileBytes — read and write raw byte arrays to/from files.
 *
 * <p><b>Provides:</b></p>
 * <ul>
 *   <li>{@link #readBytes(File)} — read a file as a byte array</li>
 *   <li>{@link #writeBytes(byte[], File)} — write a byte array to a file</li>
 * </ul>
 *
 * <p>After writing, the file size is compared with the content length and a
 * warning is logged on mismatch.</p>
 */
public final class FileBytes extends StreamUtils {

    private FileBytes() {}

    // ── Byte-level I/O ─────────────────────────────────────────────────────

    /**
     * Reads all bytes from the specified file.
     */
    public static byte[] readBytes(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            return readFully(is, (int) file.length());
        }
    }

    /**
     * Writes the specified byte array to a file.
     */
    public static void writeBytes(byte[] content, File file) throws IOException {
        if (content == null) {
            throw new NullPointerException("Null content for file " + file);
        }
        try (OutputStream os = new FileOutputStream(file)) {
            writeAll(content, os);
        }
        if (file.length() != content.length) {
            LogWriter.logWarning("Incorrect file size " + file);
        }
    }
}
