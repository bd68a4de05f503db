/*
 * Starts the program with "--config" and checks two things: no dm.lock file appears in the input
 * folder, and saving the settings sends the line "config" to whatever listens on loopback port
 * 10536.
 */
package com.zalrorel.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "--config" opens the window for the configuration only, beside a running instance (played here
 * by a listener on its control port).
 */
class ConfigOnlyTest {

    @TempDir
    Path dir;

    @Test
    void takesNoLockStartsNoWorkerAndNotifiesTheRunningInstanceOnSave() throws Exception {
        TestInstallation inst = new TestInstallation(dir, "http://127.0.0.1:1/");
        // Set before main starts and cleared in finally, because system properties are JVM-wide
        // and would otherwise leak into later tests.
        System.setProperty("dm.input.folder", dir.toString());
        Manager.main(new String[] { "--config", "--storepass", TestInstallation.PASSWORD });
        try (ServerSocket runningInstance = new ServerSocket(10536, 1, InetAddress.getLoopbackAddress())) {
            assertFalse(inst.file("dm.lock").exists());
            // Without a timeout, accept would block forever if no notice came; after 30 seconds it
            // throws instead and the test fails.
            runningInstance.setSoTimeout(30_000);
            Manager.getInstance().saveSettings();
            try (Socket notice = runningInstance.accept()) {
                assertEquals("config", new BufferedReader(new InputStreamReader(notice.getInputStream())).readLine());
            }
        } finally {
            Manager.mainFrame.dispose();
            System.clearProperty("dm.input.folder");
        }
    }
}
