/*
 * Supplies the fixtures that the certificate and OCSP tests share. The static block registers
 * BouncyCastle before the root key and certificate are made, because cert() and crl() sign with
 * provider "BC". keyStore and crlManager turn certificates and folders into the inputs for
 * CrlManager and CertificatePathValidator. validate and assertRejected run one validation and read
 * its report. serve, serveCrl and url run HTTP servers on the loopback address for CRL and OCSP
 * fetches.
 */
package com.evvavel.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.app.ocsp.OcspClientFactory;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zennetec.CrlManager;

/**
 * Builds a root CA, certificates and CRLs for the certificate tests, and runs the local servers
 * they fetch from. Times are given in hours from now.
 */
public final class TestPki {
    static {
        // Position 1 puts BouncyCastle first in provider lookup. Static initializers run in text
        // order, so this block runs before ROOT_CERT, which needs "BC".
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Milliseconds in one hour. Being long, h * HOUR is computed in long arithmetic.
     */
    public static final long HOUR = 3600_000L;
    public static final X500Principal ROOT = new X500Principal("CN=Test Root,O=Test");
    public static final KeyPair ROOT_KEY = rsa();
    /**
     * Self-signed root with serial 1, valid from an hour ago for 1000 hours.
     */
    public static final X509Certificate ROOT_CERT = cert(ROOT, ROOT_KEY.getPublic(), ROOT, ROOT_KEY.getPrivate(), 1, -1, 1000, true, null);

    private TestPki() {
    }

    public static Date hours(int h) {
        // Each call reads the clock again; for example, hours(-1) is one hour before the moment of
        // that call.
        return new Date(System.currentTimeMillis() + h * HOUR);
    }

    public static KeyPair rsa() {
        return keyPair("RSA", null);
    }

    public static KeyPair ec() {
        return keyPair("EC", new ECGenParameterSpec("prime256v1"));
    }

    /**
     * A null spec selects a 1024-bit key size, as for RSA; otherwise the given curve is used.
     */
    private static KeyPair keyPair(String algorithm, ECGenParameterSpec spec) {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);
            if (spec == null) {
                gen.initialize(1024);
            } else {
                gen.initialize(spec);
            }
            return gen.generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions become unchecked, so the static field initializers and callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A CA may sign certificates and CRLs; any other certificate may only sign documents. */
    public static X509Certificate cert(X500Principal subject, PublicKey key, X500Principal issuer, PrivateKey signer,
            long serial, int fromHours, int toHours, boolean ca, String ocspUrl) {
        try {
            X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
            gen.setSerialNumber(BigInteger.valueOf(serial));
            gen.setSubjectDN(subject);
            gen.setIssuerDN(issuer);
            gen.setPublicKey(key);
            // fromHours and toHours are offsets from now. For example, -1 and 24 make a
            // certificate valid from an hour ago to a day ahead.
            gen.setNotBefore(hours(fromHours));
            gen.setNotAfter(hours(toHours));
            // Always SHA256withRSA, so signer has to be an RSA key even when the subject key is
            // EC.
            gen.setSignatureAlgorithm("SHA256withRSA");
            // Basic constraints and key usage are both marked critical.
            gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
            gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                    : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            // Only when a URL is given does the certificate name an OCSP responder, in Authority
            // Information Access.
            if (ocspUrl != null) {
                gen.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
                        X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
            }
            return gen.generate(signer, "BC");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A CRL issued hours ago (negative), due again in a day, revoking the serials an hour ago. */
    public static X509CRL crl(X500Principal issuer, PrivateKey signer, int thisUpdateHours, long... revoked) throws Exception {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(issuer);
        gen.setThisUpdate(hours(thisUpdateHours));
        // nextUpdate is always a day ahead, whatever thisUpdateHours is.
        gen.setNextUpdate(hours(24));
        gen.setSignatureAlgorithm("SHA256withRSA");
        for (long serial : revoked) {
            // Every listed serial is revoked one hour ago for key compromise.
            gen.addCRLEntry(BigInteger.valueOf(serial), hours(-1), CRLReason.keyCompromise);
        }
        return gen.generate(signer, "BC");
    }

    /**
     * A version 1 attribute certificate (the layout CertificateWrapper reads) for the holder's
     * base certificate, with one UTF-8 attribute, signed by the root CA.
     */
    public static byte[] attributeCertificate(X509Certificate holder, long serial, String attribute) throws Exception {
        ASN1EncodableVector baseCertificate = new ASN1EncodableVector();
        // The holder is named by its certificate's issuer as a directory name (GeneralName tag 4),
        // together with that certificate's serial.
        baseCertificate.add(new DERSequence(new DERTaggedObject(true, 4, new X509Principal(holder.getIssuerX500Principal().getEncoded()))));
        baseCertificate.add(new DERInteger(holder.getSerialNumber()));
        ASN1EncodableVector validity = new ASN1EncodableVector();
        validity.add(new DERGeneralizedTime(hours(-1)));
        validity.add(new DERGeneralizedTime(hours(1000)));
        ASN1EncodableVector value = new ASN1EncodableVector();
        value.add(new DERObjectIdentifier("1.3.36.8.3.13"));
        value.add(new DERSet(new DERUTF8String(attribute)));
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, new DERNull());
        ASN1EncodableVector tbs = new ASN1EncodableVector();
        // The signed part lists holder, issuer, algorithm, serial, validity and attributes, in the
        // layout CertificateWrapper reads.
        tbs.add(new DERTaggedObject(true, 0, new DERSequence(baseCertificate)));
        // The issuer is always the root's name, and the root key signs below, whatever holder is
        // given.
        tbs.add(new DERSequence(new DERTaggedObject(true, 4, new X509Principal(ROOT.getEncoded()))));
        tbs.add(algorithm);
        tbs.add(new DERInteger(BigInteger.valueOf(serial)));
        tbs.add(new DERSequence(validity));
        tbs.add(new DERSequence(new DERSequence(value)));
        DERSequence signed = new DERSequence(tbs);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(ROOT_KEY.getPrivate());
        // The signature covers the DER encoding of the whole signed part.
        signature.update(signed.getEncoded());
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(signed);
        certificate.add(algorithm);
        // Certificate = signed part, algorithm, signature bits.
        certificate.add(new DERBitString(signature.sign()));
        return new DERSequence(certificate).getEncoded();
    }

    public static KeyStore keyStore(X509Certificate... certs) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store.
        ks.load(null, null);
        for (X509Certificate cert : certs) {
            // Each certificate's subject name is its alias, so two certificates with the same
            // subject replace each other.
            ks.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
        }
        return ks;
    }

    /** The CRL folder is dir/crl, made here; CRL sources are read as download.properties holds them. */
    public static CrlManager crlManager(Path dir, KeyStore ks, String... urls) throws Exception {
        Properties props = new Properties();
        // createDirectories returns the path and does not fail if the folder exists.
        props.setProperty("crlPath", Files.createDirectories(dir.resolve("crl")).toString());
        for (int i = 0; i < urls.length; i++) {
            // For example, two urls give crlRetrievalUrl.0 and .1 with the file names source0.crl
            // and source1.crl.
            props.setProperty("crlRetrievalUrl." + i, urls[i]);
            props.setProperty("crlRetrievalFileName." + i, "source" + i + ".crl");
        }
        return new CrlManager(props, dir, ks);
    }

    /** Validates as Manager.createVerifier does: OCSP first, then CRLs, fetching fresh ones. */
    public static boolean validate(StringWriter report, KeyStore ks, CrlManager crls, X509Certificate cert,
            String... ocspUrls) throws Exception {
        // ocspUrls become the configured responders. The PrintWriter autoflushes into report, so
        // the text is complete when this returns.
        return new CertificatePathValidator(new KeyStoreLookup(ks), OcspClientFactory.createDefault(),
                Arrays.asList(ocspUrls), crls, true).validateCertificate(new PrintWriter(report, true), cert, null,
                        new Date(), true);
    }

    public static HttpServer serve(String path, HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Serves the CRL as /root.crl. */
    public static HttpServer serveCrl(byte[] crl) throws Exception {
        return serve("/root.crl", exchange -> {
            exchange.sendResponseHeaders(200, crl.length);
            exchange.getResponseBody().write(crl);
            exchange.close();
        });
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Asserts that validation fails and the report gives the reason (a pattern across lines). */
    public static void assertRejected(KeyStore ks, CrlManager crls, X509Certificate cert, String reason, String... ocspUrls)
            throws Exception {
        StringWriter report = new StringWriter();
        assertFalse(validate(report, ks, crls, cert, ocspUrls), report.toString());
        // DOTALL lets "." match line breaks, so a pattern such as "A.*B" can span report lines.
        // find() accepts a match anywhere in the report.
        assertTrue(Pattern.compile(reason, Pattern.DOTALL).matcher(report.toString()).find(), report.toString());
    }
}
