package com.zalrorel.download;

import com.evvavel.util.CertificateWrapper;

import java.security.cert.X509Certificate;

/**
 * Key pairing a certificate with a CertificateWrapper. keyInfo is compared by identity and may be
 * null.
 */
class CertificateKey
{
    private final X509Certificate certificate;
    private final CertificateWrapper        keyInfo;

    CertificateKey(X509Certificate certificate, CertificateWrapper keyInfo)
    {
        this.certificate = certificate;
        this.keyInfo = keyInfo;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CertificateKey))
            return false;
        CertificateKey key = (CertificateKey)o;
        return certificate.equals(key.certificate) && keyInfo == key.keyInfo;
    }

    @Override
    public int hashCode()
    {
        // Equal keys hash alike: equal certificates share issuer and serial, and both keys hold
        // the same keyInfo instance.
        StringBuilder builder = new StringBuilder();
        builder.append(certificate.getIssuerX500Principal().getName()).append('_')
                .append(certificate.getSerialNumber().toString());
        if (keyInfo != null)
        {
            builder.append(':').append(keyInfo.getIssuerPrincipal().getName())
                            .append('_').append(keyInfo.getVersion().toString());
        }
        return builder.toString().hashCode();
    }

}
