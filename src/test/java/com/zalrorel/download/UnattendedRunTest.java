/*
 * Starts the program in console mode as separate Java processes on a temporary installation and
 * checks exit codes, output files, the log, the control socket and the mails sent to the
 * administrator. Each child is kept in a list so the after-each hook ends it even when a test
 * fails midway. Commands go to the control socket as one text line, and at most one reply line is
 * read back. The last test instead builds a Manager in this JVM through reflection and calls its
 * scheduling check directly.
 */
package com.zalrorel.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Console mode started as the README says, in child processes (it ends with System.exit), driven
 * through the control socket on port 10536.
 */
class UnattendedRunTest {

    /**
     * JUnit gives each test a fresh folder, which serves as the input folder and also holds the
     * children's output files.
     */
    @TempDir
    Path dir;
    private final List<Process> children = new ArrayList<>();
    /**
     * Stays 0 unless a test sets it; start passes it to every child as the SMTP port property.
     */
    private int smtpPort;

    @AfterEach
    void endChildren() throws InterruptedException {
        for (Process child : children) {
            // destroyForcibly has no effect on a process that already ended; the wait gives each
            // child up to ten seconds to go.
            child.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        // Only the in-JVM test sets this property, and clearing it after each test keeps later
        // tests from inheriting its folder.
        System.clearProperty("dm.input.folder");
    }

    @Test
    void consoleModeWithoutPasswordSettingsOrKeyStoreExitsWithCode2() throws Exception {
        // A loopback gateway address on port 1, where nothing is expected to listen.
        TestInstallation inst = new TestInstallation(dir, "http://127.0.0.1:1/");
        // Three starts that each exit with code 2: without a store password, then without the
        // settings file, then without the key store; each case restores what the one before
        // removed, so only one thing is missing at a time.
        assertEquals(2, exitCode(start(inst, "out1.txt", "--console")));
        // The settings file is moved aside and back instead of deleted, so the third case still
        // has it.
        Files.move(inst.file("download.properties").toPath(), dir.resolve("saved"));
        assertEquals(2, exitCode(start(inst, "out2.txt", "--console", "--storepass", "secret")));
        Files.move(dir.resolve("saved"), inst.file("download.properties").toPath());
        Files.delete(inst.file("certificates.jks").toPath());
        assertEquals(2, exitCode(start(inst, "out3.txt", "--console", "--storepass", "secret")));
    }

    @Test
    void importsTheDefaultStoreRefusesASecondInstanceAndStopsThroughDMStopper() throws Exception {
        TestInstallation inst = new TestInstallation(dir, "http://127.0.0.1:1/");
        KeyStore defaults = KeyStore.getInstance("JKS");
        defaults.load(null, null);
        // The own certificate is just the entry's content; the test checks only that an entry
        // named gateway ends up in certificates.jks.
        defaults.setCertificateEntry("gateway", inst.ownCertificate);
        try (OutputStream out = new FileOutputStream(inst.file("defaultStore.jks"))) {
            defaults.store(out, "default".toCharArray());
        }
        Process first = start(inst, "first.txt", "--console", "--storepass", "secret");
        awaitControlSocket(first);
        // Every non-loopback IPv4 address of this host must refuse the port, which shows the
        // control socket listens on loopback only.
        for (InetAddress other : Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(NetworkInterface::inetAddresses).filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).toList()) {
            assertThrows(IOException.class, () -> new Socket(other, 10536).close(), "control socket reached at " + other);
        }
        // After its entries are imported, the default store is removed from the input folder.
        assertFalse(inst.file("defaultStore.jks").exists());
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(inst.file("certificates.jks"))) {
            store.load(in, TestInstallation.PASSWORD.toCharArray());
        }
        assertTrue(store.isCertificateEntry("gateway"));

        // A second start while the first child holds the control socket exits with 7 and says so
        // in its output.
        assertEquals(7, exitCode(start(inst, "second.txt", "--console", "--storepass", "secret")));
        assertTrue(Files.readString(dir.resolve("second.txt")).contains("Another instance is already running"));

        // DMStopper sends the stop to the running child, which then exits with 0 and writes the
        // stop to its log.
        DMStopper.main(new String[0]);
        assertEquals(0, exitCode(first));
        // The expected log name is today's date in yyMMdd form with the suffix -1, inside the
        // folder the logPath setting names.
        String logName = "Log-" + new SimpleDateFormat("yyMMdd").format(new Date()) + "-1.txt";
        assertTrue(Files.readString(dir.resolve("logPath").resolve(logName)).contains("Stop command received"));

        // With nothing left listening, a second stop fails; System.err is captured to read the
        // message and restored in finally even if main throws.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            DMStopper.main(new String[0]);
        } finally {
            System.setErr(systemErr);
        }
        assertTrue(err.toString().contains("Error stopping the application"));
    }

    @Test
    void configReloadStartsCyclesWhoseErrorsAreMailedToTheAdministrator() throws Exception {
        // The port is chosen before any child starts, because start passes it to each child.
        smtpPort = freePort();
        GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // A port that was free a moment ago and has no listener, so each connection the child
            // tries there is refused.
            String refusing = "http://127.0.0.1:" + freePort() + "/";
            TestInstallation inst = new TestInstallation(dir, refusing);
            inst.settings.setProperty("sendMailToAdmin", "true");
            inst.settings.setProperty("mailAddress", "admin@example.org");
            inst.settings.setProperty("mailServer", "127.0.0.1");
            inst.saveSettings();
            // The servers file links GW1 to a status address, which the network-problem mail is
            // expected to quote.
            Files.writeString(dir.resolve("servers.xml"),
                    "<servers><server id=\"GW1\" statusUrl=\"http://status.example.org/gw1\"/></servers>");
            Process child = start(inst, "out.txt", "--console", "--storepass", "secret");
            awaitControlSocket(child);

            // the default schedule (every 60 minutes) runs no cycle until the reload
            inst.settings.setProperty("schedule.runEveryMinutes", "0");
            // The CRL source points at the refusing port, so the first cycle after the reload
            // cannot fetch it and mails that error.
            inst.settings.setProperty("crlRetrievalUrl.0", refusing + "root.crl");
            inst.settings.setProperty("crlRetrievalFileName.0", "root.crl");
            inst.saveSettings();
            // The config command sends no reply line, so readLine sees the end of the stream and
            // returns null.
            assertNull(command("config"));
            awaitMail(smtp, "Not all crls could be downloaded");

            // the rebuilt CRL checker has no source left, so the cycle reaches the gateway
            inst.settings.remove("crlRetrievalUrl.0");
            inst.settings.remove("crlRetrievalFileName.0");
            inst.saveSettings();
            // The second reload leaves the schedule at 0 minutes, so cycles keep running and now
            // fail at the refusing gateway.
            assertNull(command("config"));
            awaitMail(smtp, "Network problems - please check the availability of the service at "
                    + "http://status.example.org/gw1");

            // Unlike config, stop answers with a line before the child exits.
            assertEquals("stopped", command("stop"));
            assertEquals(0, exitCode(child));
        } finally {
            smtp.stop();
        }
    }

    @Test
    void workerRunsACycleOnlyWhenTheScheduleSaysSo() throws Exception {
        // Only the files it writes are needed; the object itself is not kept.
        new TestInstallation(dir, "http://127.0.0.1:1/");
        System.setProperty("dm.input.folder", dir.toString());
        // Setting the static store password lets the manager open the key store without the
        // command-line option.
        Manager.storePassword = TestInstallation.PASSWORD.toCharArray();
        // The constructor taking a boolean is opened through reflection and called with true.
        Constructor<Manager> consoleManager = Manager.class.getDeclaredConstructor(boolean.class);
        consoleManager.setAccessible(true);
        Manager manager = consoleManager.newInstance(true);
        DownloadSettings cfg = new DownloadSettings();
        // Fresh default settings are applied; the schedule inside them is then changed directly
        // between checks, and the results below show the manager reads that same object.
        manager.applySettings(cfg);
        ScheduleSettings schedule = cfg.scheduleSettings;
        // The arguments are the current time, the time of the last run and a flag that, as the
        // retry checks show, switches to the retry interval.
        Method due = Manager.class.getDeclaredMethod("shouldRunCheck", long.class, long.class, boolean.class);
        due.setAccessible(true);
        long now = System.currentTimeMillis();
        long minute = 60_000;

        // With the default 60-minute interval, 61 minutes since the last run is due and 59 minutes
        // is not.
        assertEquals(true, due.invoke(manager, now, now - 61 * minute, false));
        assertEquals(false, due.invoke(manager, now, now - 59 * minute, false));

        schedule.setRetryEnabled(true);
        schedule.setRetryIntervalMinutes(15);
        // With retries every 15 minutes the set flag makes 16 minutes due and 14 not; without the
        // flag the 60-minute interval still applies, so 16 minutes is not due.
        assertEquals(true, due.invoke(manager, now, now - 16 * minute, true));
        assertEquals(false, due.invoke(manager, now, now - 14 * minute, true));
        assertEquals(false, due.invoke(manager, now, now - 16 * minute, false));

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        int[] excluded = new int[12];
        // Sets today's bit in the current month's mask, so even an overdue interval does not run
        // today; the mask is cleared again right after.
        excluded[today.get(Calendar.MONTH)] = 1 << (today.get(Calendar.DAY_OF_MONTH) - 1);
        schedule.setExclusionDays(excluded);
        assertEquals(false, due.invoke(manager, now, now - 61 * minute, false));
        schedule.setExclusionDays(new int[12]);

        schedule.setIntervalEnabled(false);
        schedule.setDailyRunEnabled(true);
        // The daily run time becomes the current hour and minute, and the checks use a current
        // time one minute later.
        schedule.setDailyRunMinutes(today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE));
        // A last run 61 seconds before now lies before the daily time and is due; one a second
        // after now already lies past it and is not.
        assertEquals(true, due.invoke(manager, now + minute, now - 61_000, false));
        assertEquals(false, due.invoke(manager, now + minute, now + 1000, false));

        // Without the own key entry no cycle is due, even with the daily time passed.
        Manager.keyStore.deleteEntry("ownKey");
        assertEquals(false, due.invoke(manager, now + minute, now - 61_000, false));
    }

    private Process start(TestInstallation inst, String output, String... args) throws IOException {
        // The child uses this JVM's java binary and class path, runs headless so no window opens,
        // and gets the input folder and SMTP port as system properties.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Ddm.input.folder=" + inst.input, "-Dmail.smtp.port=" + smtpPort,
                "-cp", System.getProperty("java.class.path"), Manager.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into the output file, so messages from either stream can be
        // read from one file.
        Process child = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve(output).toFile()).start();
        children.add(child);
        return child;
    }

    private static int exitCode(Process child) throws InterruptedException {
        // Fails the test if the child has not ended within 60 seconds, before exitValue would
        // throw on a live process.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        return child.exitValue();
    }

    private static void awaitControlSocket(Process child) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end;) {
            // A child that died early fails the wait at once instead of after the full minute.
            assertTrue(child.isAlive());
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), 10536)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        fail("control socket not opened");
    }

    private static String command(String line) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 10536)) {
            // Reads time out after 60 seconds, so a child that never answers cannot hang the test.
            socket.setSoTimeout(60_000);
            socket.getOutputStream().write((line + "\n").getBytes());
            // Returns one reply line, or null when the child closes the connection without
            // answering.
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    private static void awaitMail(GreenMail smtp, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end;) {
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                // For a plain text mail getContent gives the body as a string, and any mail
                // containing the text anywhere matches.
                if (mail.getContent().toString().contains(text)) {
                    return;
                }
            }
            Thread.sleep(200);
        }
        fail("no mail with: " + text);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed on return, so the caller
        // gets a port that was free a moment before.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
