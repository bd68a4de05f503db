/*
 * Checks CertificatePathValidator through TestPki.validate with no OCSP responder, so revocation
 * comes from root CRLs. A CRL is picked up either from the CRL folder or, if missing there,
 * downloaded from a configured source. Certificates are rejected when listed, outside their
 * validity period or without a known issuer. Also checks that CertificateWrapper.fixUmlauts keeps
 * accented names and joins a split umlaut.
 */
package com.evvavel.util;

import static com.evvavel.util.TestPki.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zennetec.CrlManager;

class CertificatePathValidatorTest {

    private static final X500Principal GATEWAY = new X500Principal("CN=Gateway");

    @Test
    void validatesAgainstCurrentCrlAndRejectsRevokedExpiredAndOrphanCertificates(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("crl"));
        // Issued an hour ago and revokes serial 3.
        Files.write(dir.resolve("crl/root.crl"), crl(ROOT, ROOT_KEY.getPrivate(), -1, 3).getEncoded());
        KeyStore ks = keyStore(ROOT_CERT);
        CrlManager crls = crlManager(dir, ks);

        StringWriter report = new StringWriter();
        // An EC subject key, so the report describes its curve.
        X509Certificate good = cert(GATEWAY, ec().getPublic(), ROOT, ROOT_KEY.getPrivate(), 2, -1, 24, false, null);
        assertTrue(validate(report, ks, crls, good), report.toString());
        assertTrue(report.toString().contains("(curve "), report.toString());
        assertTrue(report.toString().contains("Certificate exists and was not revoked"), report.toString());

        assertRejected(ks, crls, cert(GATEWAY, rsa().getPublic(), ROOT, ROOT_KEY.getPrivate(), 3, -1, 24, false, null),
                "listed as revoked");
        // Valid from 48 to 24 hours ago, so it has already expired.
        assertRejected(ks, crls, cert(GATEWAY, rsa().getPublic(), ROOT, ROOT_KEY.getPrivate(), 4, -48, -24, false, null),
                "expired or not valid yet");
        // The issuer name and signing key are both unknown to the key store.
        assertRejected(ks, crls, cert(GATEWAY, rsa().getPublic(), new X500Principal("CN=Other CA"),
                rsa().getPrivate(), 5, -1, 24, false, null), "No issuer certificate could be found");
    }

    @Test
    void fetchesMissingCrlFromConfiguredSource(@TempDir Path dir) throws Exception {
        // Nothing is in the CRL folder here; the only CRL is on this server.
        HttpServer server = serveCrl(crl(ROOT, ROOT_KEY.getPrivate(), -1, 3).getEncoded());
        try {
            KeyStore ks = keyStore(ROOT_CERT);
            // With one source, the download is stored as source0.crl, following crlManager's
            // naming.
            CrlManager crls = crlManager(dir, ks, url(server, "/root.crl"));
            StringWriter report = new StringWriter();
            assertTrue(validate(report, ks, crls, cert(GATEWAY, rsa().getPublic(), ROOT, ROOT_KEY.getPrivate(), 2, -1, 24,
                    false, null)), report.toString());
            assertTrue(Files.exists(dir.resolve("crl/source0.crl")));
            // The downloaded CRL now also drives the revocation check.
            assertRejected(ks, crls, cert(GATEWAY, rsa().getPublic(), ROOT, ROOT_KEY.getPrivate(), 3, -1, 24, false, null),
                    "listed as revoked");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void namesKeepTheirAccentsAndSplitUmlautsAreJoined() {
        // Accented letters that are already single characters pass through unchanged.
        assertEquals("CN=Ren\u00E9e \u00D6lund", CertificateWrapper.fixUmlauts("CN=Ren\u00E9e \u00D6lund"));
        // Here È followed by u is joined into ü.
        assertEquals("CN=M\u00FCller", CertificateWrapper.fixUmlauts("CN=M\u00C8uller"));
    }
}
