/*
 * Appends a set of resource names as one UTF-8 line to a log file named by the caller, but only
 * when the caller's filter word is in the configured WordList. Files go under
 * root/ResourceLogs/<folder>, where the folder is whatever TextUtil.dateStamp() returns at call
 * time. When that value changes, the new folder is created before anything is written there. One
 * lock is used both for folder switches and for appends, so writes made through one instance never
 * overlap.
 */
package com.app.logging;

import com.a.fileutil.FileOps;
import com.a.fileutil.TextUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLogWriter {

    /**
     * Exact, case-sensitive set of filter words; a call whose word is not in it writes nothing.
     */
    private final WordList filter;
    private final Lock lock = new ReentrantLock();

    private final Path root;
    /**
     * Volatile so the unlocked first check in resolveLogFile sees a folder set by another thread.
     */
    private volatile String currentFolder;
    private Path logDir;


    public ResourceLogWriter(WordList logFilterWords, Path logRoot) {
        filter = logFilterWords;
        root = logRoot;
    }

    public void logResources(String logFileName, String logFilterWord, Set<String> resourceNames) {
        if (filter.contains(logFilterWord)) {
            Path destination = resolveLogFile(logFileName);
            if (destination != null) {
                // With JDK set types, toString gives a bracketed, comma-separated list in
                // iteration order; for example {a, b} becomes "[a, b]\n".
                byte[] data = (resourceNames + "\n").getBytes(Charset.forName("utf-8"));
                try {
                    append(destination, data);
                } catch (IOException ex) {
                    // Write failures are logged and not rethrown, so the line is lost and the
                    // caller carries on.
                    ConsoleLogger.getInstance().exception(ex);
                }
            } else {
                ConsoleLogger.getInstance().error("Could not create resource log path");
            }
        }
    }

    /**
     * Opens, writes and closes the file on each call, creating it if needed; all of this happens
     * while the lock is held.
     */
    private void append(Path target, byte[] data) throws IOException {
        lock.lock();
        try (SeekableByteChannel output = Files.newByteChannel(target, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // A channel write may take fewer bytes than remain, so it loops until the buffer is
            // empty.
            while (buffer.hasRemaining()) {
                output.write(buffer);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Double-checked switch: the cheap volatile compare skips locking while the folder is
     * unchanged. The check is repeated under the lock because another thread may have switched the
     * folder while this one waited.
     */
    private Path resolveLogFile(String logFile) {
        String folder = TextUtil.dateStamp();
        if (!folder.equals(currentFolder)) {
            lock.lock();
            try {
                if (!folder.equals(currentFolder)) {
                    switchFolder(folder);
                }
            } catch (IOException ex) {
                LogWriter.log(ex);
                // A null result makes logResources report an error and skip this entry;
                // currentFolder stays unchanged, so the next call tries again.
                return null;
            } finally {
                lock.unlock();
            }
        }
        // For example, logFile "orders" resolves to root/ResourceLogs/<folder>/orders.log.
        return logDir.resolve(logFile + ".log");
    }

    private void switchFolder(String newFolder) throws IOException {
        Path newDir = root.resolve("ResourceLogs").resolve(newFolder);
        FileOps.createDirectoriesWithRetry(newDir);
        // Set only after the directories exist, so a failed creation is tried again on the next
        // call and no thread appends to a folder that is not there yet.
        logDir = newDir;
        currentFolder = newFolder;
    }
}
