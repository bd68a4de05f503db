/*
 * Runs a local OCSP responder over HTTP and checks the OCSP client both directly and through
 * certificate validation. Each test gets a fresh responder from startResponder. The responder
 * signs with whatever signer and signerCert hold when a request arrives, so a test can swap them
 * before querying. status() queries with the root as issuer. The validation tests build
 * certificates and CRL folders with TestPki and match the reason of a rejection in the validator's
 * report.
 */
package com.app.ocsp;

import static com.evvavel.util.TestPki.*;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zennetec.CrlManager;

/**
 * The responder knows serial 10 as good, 11 as revoked, 12 as unknown and 14 as revoked as
 * superseded, asks to try 13 again later, and answers for 15 with a good status past its next update.
 */
class OcspTest {

    private static final X500Principal GATEWAY = new X500Principal("CN=Gateway");
    /**
     * Read on every request, so a test that replaces these changes who signs the answers.
     */
    private KeyPair signer = ROOT_KEY;
    private X509Certificate signerCert = ROOT_CERT;
    private HttpServer responder;
    private String url;

    @BeforeEach
    void startResponder() throws Exception {
        responder = serve("/ocsp", exchange -> {
            try {
                // The whole POST body is the DER-encoded OCSP request.
                OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
                BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(signer.getPublic());
                int status = OCSPRespGenerator.SUCCESSFUL;
                for (Req req : request.getRequestList()) {
                    // intValue is enough for the small serials the tests use.
                    int serial = req.getCertID().getSerialNumber().intValue();
                    // TRY_LATER for serial 13 replaces the overall status. Once it is set, later
                    // requests in the same message keep it.
                    status = serial == 13 ? OCSPRespGenerator.TRY_LATER : status;
                    // The last three arguments are thisUpdate, nextUpdate and extensions. For
                    // serial 15, thisUpdate is 48 hours ago and nextUpdate 24 hours ago, so the
                    // answer is already stale. The other serials have thisUpdate now and no
                    // nextUpdate.
                    gen.addResponse(req.getCertID(), serial == 11 ? new RevokedStatus(hours(-1), CRLReason.keyCompromise)
                            : serial == 14 ? new RevokedStatus(hours(-1), CRLReason.superseded)
                            : serial == 12 ? new UnknownStatus() : CertificateStatus.GOOD,
                            hours(serial == 15 ? -48 : 0), serial == 15 ? hours(-24) : null, null);
                }
                // Only a successful status carries a signed basic response; otherwise the body
                // holds the status alone.
                byte[] body = new OCSPRespGenerator().generate(status, status != OCSPRespGenerator.SUCCESSFUL ? null
                        : gen.generate("SHA256withRSA", signer.getPrivate(), new X509Certificate[] { signerCert }, new Date(), "BC"))
                        .getEncoded();
                // The HTTP status is 200 even for TRY_LATER; the OCSP status travels in the body.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // A failure to parse the request or to sign becomes HTTP 500 with no body, which
                // is what the length -1 means.
                exchange.sendResponseHeaders(500, -1);
            }
            // Closing the exchange finishes the reply in both branches.
            exchange.close();
        });
        url = url(responder, "/ocsp");
    }

    @AfterEach
    void stopResponder() {
        responder.stop(0);
    }

    private Object status(long serial) {
        // Queries at the current time and returns the status of the single answer.
        return OcspClientFactory.createDefault().query(BigInteger.valueOf(serial), ROOT_CERT, url, new Date()).getCertStatus();
    }

    @Test
    void readsGoodRevokedAndUnknownAnswers() {
        // BouncyCastle's CertificateStatus.GOOD is null, so a good answer reads as null.
        assertNull(status(10));
        assertInstanceOf(RevokedStatus.class, status(11));
        assertInstanceOf(UnknownStatus.class, status(12));
    }

    @Test
    void rejectsAnswersNotSignedForTheCa() {
        // A self-signed responder that has nothing to do with the root, so its signature does not
        // tie the answer to the issuing CA.
        signer = rsa();
        signerCert = cert(new X500Principal("CN=Responder"), signer.getPublic(), new X500Principal("CN=Responder"),
                signer.getPrivate(), 20, -1, 24, true, null);
        // The client has to throw rather than return the status of an answer it cannot tie to the
        // CA.
        assertThrows(GeneralSecurityException.class, () -> status(10));
    }

    @Test
    void rejectsAnswersPastTheirNextUpdate() {
        // Serial 15's nextUpdate is a day in the past.
        assertThrows(OCSPException.class, () -> status(15));
    }

    @Test
    void validationAsksTheCertificatesOrTheConfiguredResponder(@TempDir Path dir) throws Exception {
        // No CRL and no CRL source: only an OCSP answer can make a certificate valid.
        KeyStore ks = keyStore(ROOT_CERT);
        CrlManager crls = crlManager(dir, ks);
        StringWriter report = new StringWriter();
        // The first call finds the responder through the certificate's own OCSP URL; the second,
        // whose certificate has none, uses the configured list.
        assertTrue(validate(report, ks, crls, gateway(10, url)), report.toString());
        assertTrue(validate(report, ks, crls, gateway(10, null), url), report.toString());
        assertRejected(ks, crls, gateway(11, url), "Certificate was revoked at");
    }

    @Test
    void validationFallsBackToCrlsWhenOcspHasNoAnswer(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("crl"));
        // The root CRL was issued an hour ago and revokes 12 and 13.
        Files.write(dir.resolve("crl/root.crl"), crl(ROOT, ROOT_KEY.getPrivate(), -1, 12, 13).getEncoded());
        KeyStore ks = keyStore(ROOT_CERT);
        CrlManager crls = crlManager(dir, ks);
        // Serial 12 gets an unknown answer, so the report has to show the OCSP reason and then the
        // CRL listing.
        assertRejected(ks, crls, gateway(12, url), "doesn't know about this certificate.*listed as revoked");
        // Serial 13 has no URL of its own. The configured responder answers TRY_LATER, and the CRL
        // then decides.
        assertRejected(ks, crls, gateway(13, null), "Try again later.*listed as revoked", url);
    }

    @Test
    void validationRejectsACertificateIssuedAfterItsCaWasRevoked(@TempDir Path dir) throws Exception {
        // The CA is revoked as superseded an hour ago, the gateway's certificate is issued now, and
        // no CRL lists the CA.
        X500Principal caName = new X500Principal("CN=Sub CA");
        KeyPair caKey = rsa();
        // The sub CA's serial 14 is reported revoked as superseded an hour ago, and its OCSP URL
        // points at the responder.
        X509Certificate ca = cert(caName, caKey.getPublic(), ROOT, ROOT_KEY.getPrivate(), 14, -2, 24, true, url);
        Files.createDirectories(dir.resolve("crl"));
        // Both CRLs are current and list nothing, so only the OCSP answer about the CA can reject
        // the gateway.
        Files.write(dir.resolve("crl/root.crl"), crl(ROOT, ROOT_KEY.getPrivate(), -1).getEncoded());
        Files.write(dir.resolve("crl/ca.crl"), crl(caName, caKey.getPrivate(), -1).getEncoded());
        KeyStore ks = keyStore(ROOT_CERT, ca);
        // Issued now (fromHours 0) with no OCSP URL, it is checked after the CA's revocation time
        // of an hour ago.
        assertRejected(ks, crlManager(dir, ks), cert(GATEWAY, rsa().getPublic(), caName, caKey.getPrivate(), 2, 0, 24, false,
                null), "Certificate was revoked at");
    }

    private static X509Certificate gateway(long serial, String ocspUrl) {
        // Signed by the root, valid from an hour ago for 24 hours; ocspUrl may be null, in which
        // case there is no responder link.
        return cert(GATEWAY, rsa().getPublic(), ROOT, ROOT_KEY.getPrivate(), serial, -1, 24, false, ocspUrl);
    }
}
