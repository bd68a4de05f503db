package com.evvavel.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import com.evvavel.crypto.EcCurveLookup;

/**
 * Tools for the parsing and and validation of X.509 certififcates.
 *
 */
public final class CertificateUtils {

    /**
     * After this many bytes the stream may drop its mark. reset then throws IOException, which is
     * reported as CertificateException.
     */
    private static final int MARK_LIMIT = 3072;

    static {
        // Runs once when the class loads, before any method here can be used.
        EcCurveLookup.initialize();
    }

    private CertificateUtils() {
    }


    /**
     * Reads a certificate from the given encoded bytes.
     *
     */
    public static X509Certificate parseCertificate(byte[] encoded) throws CertificateException {
        // ByteArrayInputStream supports mark and reset, as readCertificate requires.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(encoded)) {
            return readCertificate(bis);
        } catch (IOException e) {
            throw new CertificateException(e);
        }
    }


    /**
     * Reads a certificate from an input stream that supports marks, trying
     * each installed X.509 certificate factory in turn.
     *
     * @param certificateInput Stream containing certificate data.
     * @return The parsed certificate.
     */
    public static X509Certificate readCertificate(InputStream certificateInput) throws CertificateException {
    	// Providers are tried in the order returned here.
    	Provider[] providers = Security.getProviders("CertificateFactory.X.509");
        try {
            if (!certificateInput.markSupported()) {
                throw new IOException("Mark support is required!");
            }
            // Marked once. Each failed provider is followed by a reset, so the next one reads from
            // the same start.
            certificateInput.mark(MARK_LIMIT);
            for (Provider provider : providers) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509", provider);
                try {
                    // The cast is inside the try, so a non-X.509 result or any parse error just
                    // moves on to the next provider.
                    Certificate cert = certFactory.generateCertificate(certificateInput);
                    if (cert != null) {
                        return (X509Certificate) cert;
                    }
                } catch (Exception ignored) {
                    // Try the next provider
                }
                certificateInput.reset();
            }
        } catch (IOException ex) {
            throw new CertificateException(ex);
        }
        // Reached when no provider offers X.509 or none produced a certificate.
        throw new CertificateException("Could not load certificate");
    }


    /**
     * Checks whether the given {@code certificate} is self-signed.
     *
     * @param certificate The certificate to verify.
     * @return Whether the given certificate is self-signed.
     */
    public static boolean isSelfSigned(final X509Certificate certificate) {
        // Only the signature is checked. Subject and issuer names are not compared.
        return CertificateUtils.verifySignedBy(certificate, certificate);
    }


    /**
     * Extracts the ASN.1 payload of the X.509v3 subject key identifier from the
     * given certificate if this extension is present.
     *
     * @param certificate The certificate to extract the subject key identifier
     * from. Must not be null.
     * @return The subject key identifier or null if is has not been found.
     */
    @SneakyThrows
    public static byte[] getSubjectKeyIdentifier(X509Certificate certificate) {
        // The JDK returns the value wrapped in an OCTET STRING. fromExtensionValue unwraps it
        // before it is read as an identifier.
        byte[] ext = certificate.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
        if (ext == null) {
            return null;
        }
        return SubjectKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getKeyIdentifier();
    }


    /**
     * Verifies the signature of a certificate by another.
     *
     * @param certificate Certificate whose signature is to be checked.
     * @param signingCertificate The certificate that supposedly signed the
     * first certificate.
     * @return Whether the signature is valid. This is null-safe.
     */
    public static boolean verifySignedBy(X509Certificate certificate, X509Certificate signingCertificate) {
        // Any exception, including one from a null argument, yields false. Validity dates are not
        // checked.
        try {
            certificate.verify(signingCertificate.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Reads an ASN.1 encoded object from an input stream.
     *
     */
    @SneakyThrows
    public static DEREncodable readAsn1Object(InputStream derInputStream) {
        // Reads only the first object. Closing the ASN.1 stream also closes derInputStream.
        try (ASN1InputStream asn1InputStream = new ASN1InputStream(derInputStream)) {
            return asn1InputStream.readObject();
        }
    }
}
