package com.a.fileutil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * FileNameUtils — extension logic, size formatting, name sanitization, icons.
 *
 * <p><b>Provides:</b></p>
 * <ul>
 *   <li>Extension extraction and removal</li>
 *   <li>{@link #formatSize(int)} — byte counts to size strings</li>
 *   <li>{@link #sanitizeFileName(String)} — replace illegal filename characters</li>
 *   <li>{@link #getFileIcon(String)} — system extension icons</li>
 * </ul>
 */
public final class FileNameUtils {

    private FileNameUtils() {}

    // ── Extension & name utilities ─────────────────────────────────────────

    public static String getExtension(String fileName) {
        int idx = fileName.lastIndexOf('.');
        return (idx == -1) ? "" : fileName.substring(idx + 1);
    }

    public static String getNameWithoutExtension(String path) {
        return removeExtension(Paths.get(path).getFileName().toString());
    }

    public static String removeExtension(String fileName) {
        int idx = fileName.lastIndexOf('.');
        return (idx == -1) ? fileName : fileName.substring(0, idx);
    }

    public static String formatSize(int sizeBytes) {
        if (sizeBytes < StreamUtils.BYTES_PER_KB) return sizeBytes + "";
        if (sizeBytes < StreamUtils.BYTES_PER_MB) return formatNumber(sizeBytes / (float) StreamUtils.BYTES_PER_KB);
        else return formatNumber(sizeBytes / (float) StreamUtils.BYTES_PER_MB);
    }

    // ── Private helpers ────────────────────────────────────────────────────

    private static String formatNumber(float size) {
        DecimalFormat df = new DecimalFormat("");
        return df.format(size);
    }

    public static String sanitizeFileName(String fileName) {
        if (fileName.isEmpty()) return fileName;
        char[] c = fileName.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] < ' ') c[i] = '-';
            switch (c[i]) {
                case '/', '\\', ':', '*', '?', '"', '<', '>', '|' -> c[i] = '-';
                default -> { }
            }
        }
        return String.valueOf(c).trim();
    }

    // ── Misc utilities ─────────────────────────────────────────────────────

    public static String intersperse(String str, char delim) {
        return str.replaceAll("", String.valueOf(delim));
    }

    // ── File system ──────────────────────────────────────────────────────────

    /**
     * Returns the system icon for files with the given extension, or {@code null}
     * if the icon cannot be retrieved.
     */
    public static Icon getFileIcon(String extension) {
        Path temp = null;
        try {
            temp = Files.createTempFile("", extension);
            return FileSystemView.getFileSystemView().getSystemIcon(temp.toFile());
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                if (temp != null) FileOps.deleteWithRetry(temp);
            } catch (IOException ignored) {}
        }
    }
}
