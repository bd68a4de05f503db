/*
 * Drives the running program's certificate list. The installation starts with one CRL source that
 * points at a local server, and the test then adds a key store entry and two attribute
 * certificates for the same gateway. It reloads the list model on the event thread and checks the
 * names in list order, clicks Verify on two rows and matches each result dialog by its message
 * key. Removing an attribute certificate must drop its row on the next reload.
 */
package com.zalrorel.download;

import static com.evvavel.util.TestPki.ROOT;
import static com.evvavel.util.TestPki.ROOT_KEY;
import static com.evvavel.util.TestPki.attributeCertificate;
import static com.evvavel.util.TestPki.cert;
import static com.evvavel.util.TestPki.crl;
import static com.evvavel.util.TestPki.rsa;
import static com.evvavel.util.TestPki.serveCrl;
import static com.evvavel.util.TestPki.url;
import static com.zalrorel.download.SwingDriver.answer;
import static com.zalrorel.download.SwingDriver.awaitMessage;
import static com.zalrorel.download.SwingDriver.click;
import static com.zalrorel.download.SwingDriver.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvavel.util.CertificateWrapper;
import com.sun.net.httpserver.HttpServer;

/**
 * The certificates tab of the program started from Manager.main: the list of key store and
 * attribute certificate entries, and Verify on an attribute certificate, whose issuer's CRL comes
 * from a CRL server on 127.0.0.1.
 */
class CertificateListTest {

    @Test
    void listsBothStoresAndVerifiesAttributeCertificatesAgainstTheIssuersCrl(@TempDir Path dir) throws Exception {
        // The served CRL lists serial 11, which is the revocation serial given to the "revoked"
        // attribute certificate below, so only that row should fail Verify.
        HttpServer crlServer = serveCrl(crl(ROOT, ROOT_KEY.getPrivate(), -1, 11).getEncoded());
        try {
            TestInstallation installation = new TestInstallation(Files.createDirectories(dir.resolve("input")),
                    "http://127.0.0.1:1/");
            installation.settings.setProperty("crlRetrievalUrl.0", url(crlServer, "/root.crl"));
            installation.settings.setProperty("crlRetrievalFileName.0", "root.crl");
            installation.saveSettings();
            installation.start(dir);

            X509Certificate gateway = cert(new X500Principal("CN=Gateway"), rsa().getPublic(), ROOT,
                    ROOT_KEY.getPrivate(), 10, -1, 24, false, null);
            Manager.keyStore.setCertificateEntry("GW1", gateway);
            Manager.attributeCertStore.putCertificate("GW1", new CertificateWrapper(attributeCertificate(gateway, 7, "Signing")));
            Manager.attributeCertStore.putCertificate("revoked", new CertificateWrapper(attributeCertificate(gateway, 11, "Signing")));
            KeyStoreListModel model = reload();
            // Entries from both stores appear in one name-ordered list, so "GW1" shows twice, once
            // from the key store and once from the attribute store, while "ownKey" and "root" come
            // with the installation.
            assertEquals(List.of("GW1", "GW1", "ownKey", "revoked", "root"), names(model));

            // Row numbers index the list just checked: row 1 is the second "GW1" and row 3 is
            // "revoked", whose revocation serial is on the served CRL.
            verify(model, 1, "Certificate_is_valid");
            verify(model, 3, "Certificate_is_not_valid");

            Manager.attributeCertStore.remove("revoked");
            assertEquals(List.of("GW1", "GW1", "ownKey", "root"), names(reload()));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            crlServer.stop(0);
        }
    }

    /** Reloads the list as an import does. */
    private static KeyStoreListModel reload() throws Exception {
        // Swing models are read and changed on the event dispatch thread; onEdt runs the block
        // there and hands its return value back to the test thread.
        return onEdt(() -> {
            KeyStoreListModel model = (KeyStoreListModel) Manager.mainFrame.certificateList.getModel();
            model.reload();
            return model;
        });
    }

    private static List<String> names(KeyStoreListModel model) throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < model.getSize(); i++) {
                names.add(model.getElementAt(i).toString());
            }
            return names;
        });
    }

    private static void verify(KeyStoreListModel model, int row, String result) throws Exception {
        onEdt(() -> {
            // The row is selected on the event thread before the click, so Verify acts on that
            // entry.
            Manager.mainFrame.certificateList.setSelectedIndex(row);
            return null;
        });
        click(Manager.mainFrame, "Verify");
        answer(awaitMessage(result), JOptionPane.OK_OPTION);
    }
}
