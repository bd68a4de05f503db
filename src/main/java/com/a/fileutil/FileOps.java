/*
 * Moves, deletes and creates paths on the file system, retrying each failing single step after a
 * RETRY_DELAY_MS pause for up to MAX_RETRIES attempts, both inherited from StreamUtils.
 * deleteWithRetry is the basic step: deleteRecursively calls it for every file and subdirectory
 * below a root, and forceDelete then removes the emptied root. moveDirectory first tries a single
 * move and otherwise moves entries one by one with moveFileWithRetry and recursion, then deletes
 * the emptied source.
 */
package com.a.fileutil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import com.app.logging.LogWriter;

/**
 * FileOps — higher-level file system operations: move, delete, create directories.
 *
 * <p><b>Provides:</b></p>
 * <ul>
 *   <li>{@link #writeFile} — write a byte array to a file</li>
 *   <li>{@link #moveFileWithRetry} / {@link #moveDirectory} — moves with retry</li>
 *   <li>{@link #forceDelete} — recursive deletion with retry</li>
 *   <li>{@link #deleteWithRetry} — single-file deletion with retry</li>
 *   <li>{@link #createDirectoriesWithRetry} — directory creation with retry</li>
 * </ul>
 *
 * <p>Single-file moves, deletions and directory creation retry with a 300 ms
 * sleep between attempts (up to 100 attempts).</p>
 */
public final class FileOps extends StreamUtils {

    private FileOps() {}

    // ── File writing ───────────────────────────────────────────────────────

    public static void writeFile(byte[] content, Path file) throws IOException {
        if (content == null) {
            throw new NullPointerException("Null content for file " + file);
        }
        // Files.write with no options creates or truncates the file; a size mismatch afterwards
        // only logs a warning and does not fail the call.
        Files.write(file, content);
        if (Files.size(file) != content.length) {
            LogWriter.logWarning("Incorrect file size " + file);
        }
    }

    // ── Recursive delete ───────────────────────────────────────────────────

    /**
     * Deletes everything below {@code root}; the root directory itself is kept.
     */
    public static void deleteRecursively(final Path root) throws IOException {
        // Files are deleted as they are visited and each directory only after all its entries, so
        // every directory is already empty when it is deleted.
        Files.walkFileTree(root, new SimpleFileVisitor<>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                FileOps.deleteWithRetry(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // An error while listing the directory is rethrown, which ends the walk instead of
                // deleting a directory that may still hold entries.
                if (exc != null) {
                    throw exc;
                }
                // The root is the last directory the walk finishes, so returning TERMINATE here
                // leaves only the root itself in place.
                if (Files.isSameFile(dir, root)) {
                    return FileVisitResult.TERMINATE;
                }
                FileOps.deleteWithRetry(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // ── Deletion helpers ───────────────────────────────────────────────────

    public static void deleteWithRetry(Path path) throws IOException {
        // Attempts count from 1; a failure on attempts 1 to 99 sleeps 300 ms and retries, and the
        // failure of attempt 100 is thrown, about 99 × 300 ms = 29.7 s of waiting. A path that
        // does not exist counts as success.
        for (int i = 1; ; i++) {
            try {
                Files.deleteIfExists(path);
                return;
            } catch (IOException ioe) {
                if (i < MAX_RETRIES) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the last delete failure is thrown, so
                        // callers see an IOException rather than an InterruptedException.
                        Thread.currentThread().interrupt();
                        throw ioe;
                    }
                } else {
                    throw ioe;
                }
            }
        }
    }

    public static void forceDelete(Path dir) throws IOException {
        // Order matters: deleteRecursively empties dir but keeps it, and only then can the
        // directory itself be deleted.
        deleteRecursively(dir);
        deleteWithRetry(dir);
    }

    // ── Directory creation ─────────────────────────────────────────────────

    public static void createDirectoriesWithRetry(Path folder) throws IOException {
        for (int i = 1; ; i++) {
            try {
                // createDirectories also succeeds when the folder already exists, so only real
                // failures are retried.
                Files.createDirectories(folder);
                return;
            } catch (IOException ioe) {
                if (i < MAX_RETRIES) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw ioe;
                    }
                } else {
                    // The logged figures are 100 attempts and RETRY_DELAY_MS × MAX_RETRIES = 30000
                    // ms.
                    LogWriter.logWarning("Cannot create folder", folder, "after more than", MAX_RETRIES, "attempts in more than", RETRY_DELAY_MS * MAX_RETRIES, "milliseconds.", ioe);
                    throw ioe;
                }
            }
        }
    }

    // ── File / directory moving ────────────────────────────────────────────

    public static void moveFileWithRetry(Path from, Path to) throws IOException {
        if (!Files.isRegularFile(from)) {
            throw new IOException(from + " is not a regular file");
        }
        for (int i = 1; ; i++) {
            try {
                Files.move(from, to);
                return;
            } catch (IOException ioe) {
                if (i < MAX_RETRIES) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw ioe;
                    }
                } else {
                    throw ioe;
                }
            }
        }
    }

    public static void moveDirectory(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            throw new IOException(from + " is not a directory");
        }
        Path parent = to.getParent();
        // Missing parents are created first so that either the single move or the fallback has a
        // place to land.
        if (parent != null && !Files.exists(parent)) {
            createDirectoriesWithRetry(parent);
        }
        try {
            // try to move directory as a single file
            Files.move(from, to);
        } catch (IOException ioe) {
            // if not possible then dir should be moved file by file
            createDirectoriesWithRetry(to);
            // The first move's exception is dropped; the fallback moves each entry, recursing into
            // subdirectories, and errors from the fallback propagate. The source is deleted last,
            // when it is empty.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(from)) {
                for (Path f : ds) {
                    Path dest = to.resolve(f.getFileName());
                    if (Files.isDirectory(f)) {
                        moveDirectory(f, dest);
                    } else {
                        moveFileWithRetry(f, dest);
                    }
                }
            }
            deleteWithRetry(from);
        }
    }
}
