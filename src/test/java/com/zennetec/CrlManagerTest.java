/*
 * Tests CrlManager with certificates, key stores and CRLs built by TestPki. The first test fills a
 * CRL folder with a newer and an older valid root CRL and with forged, unknown-issuer, non-signer
 * and unreadable files, and expects only the newer one to be kept. The second sets only a CRL path
 * and one retrieval URL, and expects updateExpired to return false and the folder to remain.
 */
package com.zennetec;

import static com.evvavel.util.TestPki.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrlManagerTest {

    @Test
    void keepsNewestCrlOfEachKnownIssuerWhoseSignatureVerifies(@TempDir Path dir) throws Exception {
        KeyPair stranger = rsa();
        // Known to the key store, but not allowed to sign CRLs.
        X500Principal signer = new X500Principal("CN=Signer");
        // Issued by ROOT, so it chains to the trusted root, yet the CRL it signs must still be
        // dropped.
        X509Certificate signerCert = cert(signer, stranger.getPublic(), ROOT, ROOT_KEY.getPrivate(), 7, -1, 24, false, null);
        Path crls = Files.createDirectories(dir.resolve("crl"));
        // The last argument is the only difference between this CRL and older; this one must win.
        X509CRL newer = crl(ROOT, ROOT_KEY.getPrivate(), -2);
        Files.write(crls.resolve("newer.crl"), newer.getEncoded());
        Files.write(crls.resolve("older.crl"), crl(ROOT, ROOT_KEY.getPrivate(), -5).getEncoded());
        // Names ROOT as issuer but is signed with another key, so its signature fails to verify.
        Files.write(crls.resolve("forged.crl"), crl(ROOT, stranger.getPrivate(), -1).getEncoded());
        // Its issuer is not in the key store.
        Files.write(crls.resolve("unknown.crl"), crl(new X500Principal("CN=Unknown"), stranger.getPrivate(), -1).getEncoded());
        Files.write(crls.resolve("signer.crl"), crl(signer, stranger.getPrivate(), -1).getEncoded());
        // Three bytes that form no CRL; the manager is expected to skip them rather than fail.
        Files.write(crls.resolve("junk.crl"), new byte[] { 1, 2, 3 });

        CrlManager manager = crlManager(dir, keyStore(ROOT_CERT, signerCert));

        // Of six files only newer survives, both as the single CRL for its issuer and as a
        // one-item list.
        assertEquals(Map.of(ROOT, newer), manager.getCrlsByIssuer());
        assertEquals(Map.of(ROOT, List.of(newer)), manager.getCrlListsByIssuer());
    }

    @Test
    void sourceWithoutFileNameLeavesTheCrlFolderAlone(@TempDir Path dir) throws Exception {
        Path crls = Files.createDirectories(dir.resolve("crl"));
        Properties props = new Properties();
        props.setProperty("crlPath", crls.toString());
        props.setProperty("crlRetrievalUrl.0", Files.write(dir.resolve("published.crl"),
                crl(ROOT, ROOT_KEY.getPrivate(), -1).getEncoded()).toUri().toString());

        // The test checks only that the call returns false and that the folder still exists.
        assertFalse(new CrlManager(props, dir, keyStore(ROOT_CERT)).updateExpired(new Date()));
        assertTrue(Files.isDirectory(crls));
    }
}
