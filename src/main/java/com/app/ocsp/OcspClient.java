/*
 * Contract for getting one certificate's OCSP single response from a responder URL; used by the
 * HTTP client and by its caching wrapper.
 */
package com.app.ocsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.ocsp.SingleResp;

public interface OcspClient {

    public SingleResp query(BigInteger serialCertificateNumber, X509Certificate certificateAuthorityCert, String ocspServerUrl, Date oldestResult);
}
