/*
 * Checks that a window size, a location and a directory saved through one SettingsStore instance
 * are read by a second instance with the same name. user.home points at a temporary folder during
 * the test, so the store file is created there.
 */
package com.zalrorel.viperclients.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsStoreTest {

    @Test
    void whatOneRunPutsTheNextRunReads(@TempDir Path home) throws Exception {
        // Saved so the finally block can restore it for the rest of the JVM.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            SettingsStore first = SettingsStore.getInstance("DownloadManager");
            // Nothing is stored yet, so the defaults passed in come back unchanged, and a
            // directory never put gives null.
            assertEquals(new Dimension(526, 486), first.getSize("MainWnd", new Dimension(526, 486)));
            assertEquals(new Point(5, 6), first.getLocation("MainWnd", new Point(5, 6)));
            assertNull(first.getDirectory("CertificateImportDir"));

            first.putSize(new Dimension(800, 600), "MainWnd");
            first.putLocation(new Point(40, 30), "MainWnd");
            first.putDirectory(home.toFile(), "CertificateImportDir");

            // Fetched again by name; the test expects this instance to see everything the first
            // one put.
            SettingsStore next = SettingsStore.getInstance("DownloadManager");
            assertEquals(new Dimension(800, 600), next.getSize("MainWnd", new Dimension(526, 486)));
            assertEquals(new Point(40, 30), next.getLocation("MainWnd", new Point(5, 6)));
            assertEquals(home.toFile(), next.getDirectory("CertificateImportDir"));
            assertNull(next.getDirectory("CertificateExportDir"));
            // The store's file, named after it with a leading dot, must exist in the home folder.
            assertTrue(new File(home.toFile(), ".DownloadManager.properties").isFile());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
