/*
 * Thin wrappers that open the file stream, hand it to java.util.Properties and close it again.
 */
package com.zalrorel.viperclients.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes a properties file.
 */
public final class PropertyFiles {

    /**
     * Static helpers only; never instantiated.
     */
    private PropertyFiles() {}

    /**
     * @throws java.io.FileNotFoundException if the file does not exist
     */
    public static Properties load(File file) throws IOException {
        Properties props = new Properties();
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    public static void store(Properties props, String comment, File file) throws IOException {
        // FileOutputStream creates the file or overwrites its previous content.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
        }
    }
}
