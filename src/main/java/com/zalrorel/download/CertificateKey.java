package com.zalrorel.download;

import com.evvavel.util.CertificateWrapper;

import java.security.cert.X509Certificate;

/**
 * Key pairing a certificate with a CertificateWrapper. attributeCertificate is compared by identity
 * and may be null.
 */
class CertificateKey
{
    private final X509Certificate certificate;
    private final CertificateWrapper        attributeCertificate;

    CertificateKey(X509Certificate certificate, CertificateWrapper attributeCertificate)
    {
        this.certificate = certificate;
        this.attributeCertificate = attributeCertificate;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CertificateKey))
            return false;
        CertificateKey key = (CertificateKey)o;
        return certificate.equals(key.certificate) && attributeCertificate == key.attributeCertificate;
    }

    @Override
    public int hashCode()
    {
        // Equal keys hash alike: equal certificates share issuer and serial, and both keys hold
        // the same attributeCertificate instance.
        StringBuilder builder = new StringBuilder();
        builder.append(certificate.getIssuerX500Principal().getName()).append('_')
                .append(certificate.getSerialNumber().toString());
        if (attributeCertificate != null)
        {
            builder.append(':').append(attributeCertificate.getIssuerPrincipal().getName())
                            .append('_').append(attributeCertificate.getRevocationSerialNumber().toString());
        }
        return builder.toString().hashCode();
    }

}
