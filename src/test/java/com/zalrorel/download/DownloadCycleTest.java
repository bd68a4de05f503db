/*
 * Runs the whole program once for the class against two local servers: a GatewayServer over an
 * inbox folder and a certificates folder, and an HTTP server handing out the root's CRL. The
 * static state set up in startProgram is shared by all tests, so each test puts back what it
 * changes. The upload test rewrites receiver.cer, and the failure test restores the CRL sources
 * and moves its failed packages out of the inbox. Each test builds packages with TestPackage,
 * drops them into the inbox, runs a cycle through Manager and reads results from the installation
 * folders and the activity log.
 */
package com.zalrorel.download;

import static com.evvavel.util.TestPki.ROOT;
import static com.evvavel.util.TestPki.ROOT_KEY;
import static com.evvavel.util.TestPki.cert;
import static com.evvavel.util.TestPki.crl;
import static com.evvavel.util.TestPki.hours;
import static com.evvavel.util.TestPki.rsa;
import static com.evvavel.util.TestPki.serve;
import static com.evvavel.util.TestPki.url;
import static com.zalrorel.download.SwingDriver.MESSAGES;
import static com.zalrorel.download.SwingDriver.answer;
import static com.zalrorel.download.SwingDriver.await;
import static com.zalrorel.download.SwingDriver.awaitMessage;
import static com.zalrorel.download.SwingDriver.click;
import static com.zalrorel.download.SwingDriver.find;
import static com.zalrorel.download.SwingDriver.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zennetec.CrlSource;

import stub.gateway.GatewayServer;

/**
 * The program started from Manager.main on an installed input folder, fetching from the gateway
 * stand-in and a CRL server on 127.0.0.1.
 */
class DownloadCycleTest {
    /**
     * Gateway key pair and certificate issued by the test root; packages signed with these are the
     * ones expected to verify.
     */
    private static final KeyPair GATEWAY_KEY = rsa();
    private static final X509Certificate GATEWAY = cert(new X500Principal("CN=Gateway"),
            GATEWAY_KEY.getPublic(), ROOT, ROOT_KEY.getPrivate(), 10, -1, 24, false, null);
    /**
     * Serial listed on the root's CRL; a gateway certificate carrying it must be reported as
     * revoked.
     */
    private static final long REVOKED_SERIAL = 11;

    @TempDir
    static Path dir;
    static TestInstallation installation;
    static GatewayServer gateway;
    static HttpServer crlServer;
    static File inbox;
    static File certificates;

    @BeforeAll
    static void startProgram() throws Exception {
        byte[] rootCrl = crl(ROOT, ROOT_KEY.getPrivate(), -1, REVOKED_SERIAL).getEncoded();
        // Only /root.crl is served. Any other path gets 404, and a length of -1 tells the
        // HttpExchange that no body follows, which is what makes the /missing.crl source fail in
        // the failure test.
        crlServer = serve("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/root.crl");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? rootCrl.length : -1);
            if (found) {
                exchange.getResponseBody().write(rootCrl);
            }
            exchange.close();
        });
        // Inbox served by the gateway server; acknowledged packages end up in its delivered/
        // subfolder, as the tests assert.
        inbox = Files.createDirectories(dir.resolve("gateway/100_200")).toFile();
        certificates = Files.createDirectories(dir.resolve("gateway/certificates")).toFile();
        Files.write(new File(certificates, "gateway.cer").toPath(), GATEWAY.getEncoded());
        gateway = new GatewayServer(dir.resolve("gateway").toFile(), 0);
        gateway.start();

        installation = new TestInstallation(Files.createDirectories(dir.resolve("input")), gateway.getUrl());
        // as Upload public key leaves it, so that the cycles don't depend on the upload test
        Files.write(new File(inbox, "receiver.cer").toPath(), installation.ownCertificate.getEncoded());
        // The hook appends its first argument as a line to hook.log, which the cycle test reads to
        // see which exported files reached the hook.
        installation.settings.setProperty("hookScript", installation.script("hook.sh", "echo \"$1\" >> " + dir.resolve("hook.log")));
        installation.settings.setProperty("crlRetrievalUrl.0", url(crlServer, "/root.crl"));
        installation.settings.setProperty("crlRetrievalFileName.0", "root.crl");
        installation.saveSettings();

        installation.start(dir);
    }

    @AfterAll
    static void stopServers() {
        gateway.stop();
        crlServer.stop(0);
    }

    @Test
    void uploadsPublicKeyFromTheConfigurationDialog() throws Exception {
        File uploaded = new File(inbox, "receiver.cer");
        // Deleting the file first means the byte comparison at the end can only pass if the upload
        // wrote it again.
        Files.delete(uploaded.toPath());
        click(Manager.mainFrame, "jBtnConfig_Text");
        DownloadDialog dialog = await(DownloadDialog.class, d -> true);
        onEdt(() -> {
            find(dialog, JList.class).get(0).setSelectedValue("GW1", false);
            return null;
        });
        click(dialog, "jButton9_Text");
        // The upload first asks for confirmation and then reports the key exchange; each message
        // is awaited and answered in turn.
        answer(awaitMessage("Would_you_like_to"), JOptionPane.YES_OPTION);
        answer(awaitMessage("Key_exchange"), JOptionPane.OK_OPTION);
        click(dialog, "jbtnCancel_Text");
        assertArrayEquals(installation.ownCertificate.getEncoded(), Files.readAllBytes(uploaded.toPath()));
        await(MainWindow.class, w -> w.runButton.isEnabled());
    }

    /**
     * An encrypted, signed and timestamped document package with an idx file, and a reports
     * package: exported by the manifest's flags, archived, reported, the hook run, acknowledged.
     */
    @Test
    void runFetchesVerifiesExportsArchivesAndAcknowledges() throws Exception {
        KeyPair tsaKey = rsa();
        // AllowedList is the OR of the flags written as text, so 1|8|16|256|512 becomes "793". The
        // chain signs as the gateway, adds a time stamp from a TSA certificate under the root,
        // then encrypts for the installation's own certificate.
        TestPackage documents = new TestPackage("AllowedList", String.valueOf(1 | 8 | 16 | 256 | 512),
                "InvoicesCount", "1", "OutputFile.0", "invoice.xml", "Tiff.0.0", "invoice.tif", "Pdf.0.0", "invoice.pdf",
                "ResultName", "invoice", "SenderName", "Sender", "SenderID", "42")
                .sign(GATEWAY_KEY.getPrivate(), GATEWAY, "gateway.cer").timestamp(tsaKey.getPrivate(), tsa(tsaKey))
                .encryptFor(installation.ownCertificate);
        documents.signedFiles.put("invoice.xml", "<invoice/>".getBytes());
        documents.signedFiles.put("invoice.tif", "tiff".getBytes());
        documents.signedFiles.put("invoice.pdf", "pdf".getBytes());
        documents.signedFiles.put("invoice.idx.xml", ("<Index><Documents><Document Id=\"1\"/></Documents>"
                + "<FileGroup><File Name=\"invoice.xml\"/></FileGroup></Index>").getBytes());
        documents.writeTo(new File(inbox, "P1.zip"));
        TestPackage reports = new TestPackage("Content", "reports", "Report.pdf.0", "r0.pdf", "Report.pdf.1", "r1.pdf");
        reports.plainFiles.put("r0.pdf", "report 0".getBytes());
        reports.plainFiles.put("r1.pdf", "report 1".getBytes());
        reports.writeTo(new File(inbox, "R1.zip"));

        // The activity log is the failure message, so a cycle that returns false shows what it
        // logged.
        assertTrue(Manager.getInstance().runDownloadCycle(), log());

        assertTrue(new File(installation.file("crlPath"), "root.crl").isFile());
        assertEquals("<invoice/>", read("outputPath/invoice.xml"));
        assertEquals("tiff", read("outputTiffPath/invoice.tif"));
        assertEquals("pdf", read("outputTiffPath/invoice.pdf"));
        assertEquals("report 0", read("outputTiffPath/r0.pdf"));
        assertEquals("report 1", read("outputTiffPath/r1.pdf"));
        assertEquals("<invoice/>", read("controllerArchivePath/P1/invoice.xml"));
        assertEquals("report 1", read("controllerArchivePath/R1/r1.pdf"));
        assertTrue(installation.file("controllerArchivePath/P1/invoice.p7s").isFile());
        String idx = read("controllerArchivePath/P1/invoice.idx.xml");
        // The archived idx file must have gained a download date and a reference to the
        // verification report invoice.txt.
        assertTrue(idx.contains("DownloadDate=") && idx.contains("invoice.txt"), idx);
        String report = read("controllerArchivePath/P1/invoice.txt");
        for (String line : new String[] { "Downloaded from: GW1(" + gateway.getUrl() + ")", "Encrypted=true",
                "CMS content hash matches computed hash", "Certificate exists and was not revoked",
                "CMS content signature validation result: Success", "Verifying timestamp token signature: Valid",
                "Files exported successfully." }) {
            assertTrue(report.contains(line), line + " in\n" + report);
        }
        assertTrue(read("controllerArchivePath/R1/R1.txt").contains("Files exported successfully."));
        // The gateway certificate taken from the package is imported under the gateway ID joined
        // to its file name.
        assertTrue(Manager.keyStore.isCertificateEntry("GW1_gateway.cer"));
        String hooked = Files.readString(dir.resolve("hook.log"));
        assertTrue(hooked.contains("invoice.xml") && hooked.contains("invoice.txt") && hooked.contains("r0.pdf"), hooked);
        // Acknowledged packages are moved by the gateway server into delivered/ and leave the
        // inbox.
        assertTrue(new File(inbox, "delivered/P1.zip").isFile() && new File(inbox, "delivered/R1.zip").isFile());
        assertFalse(new File(inbox, "P1.zip").exists() || new File(inbox, "R1.zip").exists());
    }

    /**
     * A CRL that can't be fetched stops the cycle before any package. Packages with a forged
     * content, a revoked or unknown gateway certificate or no manifest are reported and stay at
     * the gateway while the cycle goes on; an acknowledgement the gateway refuses is kept in
     * notfinished/ and sent on the next cycle.
     */
    @Test
    void failuresAreReportedAndNotAcknowledged() throws Exception {
        KeyPair other = rsa();
        // Issued by the root with the serial on the CRL, so the chain checks out and only the
        // revocation check fails.
        X509Certificate revoked = cert(new X500Principal("CN=Gateway"), other.getPublic(), ROOT,
                ROOT_KEY.getPrivate(), REVOKED_SERIAL, -1, 24, false, null);
        // Issued in the name of a CA the installation holds no certificate for and signed by a
        // fresh key, so no issuer can be found.
        X509Certificate unknown = cert(new X500Principal("CN=Gateway"), other.getPublic(),
                new X500Principal("CN=Other CA"), rsa().getPrivate(), 12, -1, 24, false, null);
        Files.write(new File(certificates, "revoked.cer").toPath(), revoked.getEncoded());
        Files.write(new File(certificates, "unknown.cer").toPath(), unknown.getEncoded());
        document().forge("invoice.xml", "<forged/>".getBytes()).writeTo(new File(inbox, "A_HASH.zip"));
        Files.write(new File(inbox, "B_NOMANIFEST.zip").toPath(), TestPackage.zip(Map.of("invoice.xml", new byte[1])));
        document().sign(other.getPrivate(), revoked, "revoked.cer").writeTo(new File(inbox, "C_REVOKED.zip"));
        document().sign(other.getPrivate(), unknown, "unknown.cer").writeTo(new File(inbox, "D_UNKNOWN.zip"));
        document().writeTo(new File(inbox, "E_GOOD.zip"));

        // An older CRL already on disk under the failing source's file name; the assertion after
        // the cycle shows that a failed fetch leaves this file unchanged.
        byte[] earlierCrl = crl(ROOT, ROOT_KEY.getPrivate(), -2, REVOKED_SERIAL).getEncoded();
        Files.write(installation.file("crlPath/missing.crl").toPath(), earlierCrl);
        CrlSource[] sources = Manager.getInstance().getSettings().crlSettings.retrievalUrls;
        // Appends a source whose path the server answers with 404. It is restored in finally so
        // later cycles only see the working source.
        Manager.getInstance().getSettings().crlSettings.retrievalUrls = Stream.concat(Arrays.stream(sources),
                Stream.of(new CrlSource(url(crlServer, "/missing.crl"), "missing.crl"))).toArray(CrlSource[]::new);
        try {
            assertEquals("Download aborted", assertThrows(Exception.class, () -> Manager.getInstance().runDownloadCycle())
                    .getMessage());
        } finally {
            Manager.getInstance().getSettings().crlSettings.retrievalUrls = sources;
        }
        assertTrue(log().contains(MESSAGES.getString("Download_all_crls_failed")), log());
        assertArrayEquals(earlierCrl, Files.readAllBytes(installation.file("crlPath/missing.crl").toPath()));
        assertFalse(installation.file("outputPath/good.xml").exists());

        File delivered = new File(inbox, "delivered");
        Files.createDirectories(delivered.toPath());
        // A plain file now stands where delivered/ was, so the gateway server cannot move
        // acknowledged packages there and refuses the acknowledgement.
        Files.move(delivered.toPath(), dir.resolve("delivered.away"));
        Files.write(delivered.toPath(), new byte[0]);
        // Packages are still processed: the good one is exported, and a marker under
        // notfinished/GW1 records the acknowledgement still owed.
        assertFalse(Manager.getInstance().runDownloadCycle());
        assertEquals("<good/>", read("outputPath/good.xml"));
        File marker = installation.file("archivePath/notfinished/GW1/E_GOOD");
        assertTrue(marker.isFile());
        assertReport("A_HASH", "CMS content hash doesn't match computed hash");
        assertReport("B_NOMANIFEST", MESSAGES.getString("Absent_or_malformed"));
        assertReport("C_REVOKED", "listed as revoked");
        assertReport("D_UNKNOWN", "No issuer certificate could be found");
        assertTrue(log().contains(MESSAGES.getString("Batch_processing") + " "
                + MESSAGES.getString("Invalid_gateway_certificate")), log());

        // With delivered/ back in place, the next cycle sends the owed acknowledgement, E_GOOD.zip
        // reaches delivered/ and the marker is removed.
        Files.delete(delivered.toPath());
        Files.move(dir.resolve("delivered.away"), delivered.toPath());
        assertFalse(Manager.getInstance().runDownloadCycle());
        assertTrue(new File(delivered, "E_GOOD.zip").isFile());
        assertFalse(marker.exists());
        // The failed packages were never acknowledged and so stay in the inbox; they are moved out
        // so later cycles in this class don't process them again.
        for (String name : new String[] { "A_HASH", "B_NOMANIFEST", "C_REVOKED", "D_UNKNOWN" }) {
            assertTrue(new File(inbox, name + ".zip").isFile(), name);
            Files.move(new File(inbox, name + ".zip").toPath(), dir.resolve(name + ".zip"));
        }
    }

    /**
     * A minimal package that should verify: one output file, good.xml, signed as the gateway, with
     * AllowedList 1|8 written as "9".
     */
    private static TestPackage document() {
        TestPackage p = new TestPackage("AllowedList", String.valueOf(1 | 8), "InvoicesCount", "1",
                "OutputFile.0", "good.xml").sign(GATEWAY_KEY.getPrivate(), GATEWAY, "gateway.cer");
        p.signedFiles.put("good.xml", "<good/>".getBytes());
        return p;
    }

    private static void assertReport(String name, String reason) throws Exception {
        // Reports are matched by the suffix _<package>.txt under archivePath, and only the first
        // match is read.
        File[] reports = installation.file("archivePath").listFiles((d, n) -> n.endsWith("_" + name + ".txt"));
        assertTrue(reports.length > 0, name);
        String report = Files.readString(reports[0].toPath());
        assertTrue(report.contains(reason), report);
        assertFalse(report.contains("Files exported successfully."), report);
    }

    /**
     * Builds a time-stamping certificate under the root; RFC 3161 requires the timeStamping
     * extended key usage, marked critical, as it is here.
     */
    private static X509Certificate tsa(KeyPair key) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(20));
        gen.setSubjectDN(new X500Principal("CN=TSA"));
        gen.setIssuerDN(ROOT);
        gen.setPublicKey(key.getPublic());
        gen.setNotBefore(hours(-1));
        gen.setNotAfter(hours(24));
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        return gen.generate(ROOT_KEY.getPrivate(), "BC");
    }

    private static String read(String path) throws Exception {
        // Paths are relative to the installation's input folder, and content is decoded as UTF-8.
        return new String(Files.readAllBytes(installation.input.resolve(path)), StandardCharsets.UTF_8);
    }

    private static String log() throws Exception {
        return onEdt(() -> Manager.mainFrame.activityText.getText());
    }
}
