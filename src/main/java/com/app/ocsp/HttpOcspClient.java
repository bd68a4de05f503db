/*
 * Asks an OCSP responder over HTTP for the status of one certificate, retrying socket failures
 * with growing pauses. The response is accepted only if the responder's certificate is the issuer
 * or is signed by it for OCSP signing, the signature verifies with that certificate's key, a
 * single response matches the queried certificate ID, and its update times fall within clock-skew
 * limits. Failures, checked ones included, leave query as the original exception through
 * sneakyThrow.
 */
package com.app.ocsp;

import com.app.logging.LogWriter;
import com.a.fileutil.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.SingleResp;

class HttpOcspClient implements OcspClient {
    private final String proxyAuthorization;
    private final Proxy proxy;
    private static final int MAX_ATTEMPTS = 10;
    private static final int INITIAL_BACKOFF_MS = 50;
    /**
     * Fifteen minutes, allowed both ways when comparing the response's update times with the local
     * clock.
     */
    private static final long MAX_CLOCK_SKEW_MS = 15 * 60 * 1000L;

    public HttpOcspClient(Proxy proxy, String proxyAuthorization) {
        this.proxyAuthorization = proxyAuthorization;
        this.proxy = proxy;
    }

    public SingleResp query(BigInteger serialCertificateNumber, X509Certificate certificateAuthorityCert, String ocspServerUrl, Date oldestResult) {
        try {
            // The ID combines SHA-1 hashes of the issuer's name and key with the serial; the same
            // ID is used to find the matching single response.
            CertificateID certificateId = new CertificateID(CertificateID.HASH_SHA1, certificateAuthorityCert, serialCertificateNumber);
            OCSPResp response = this.queryWithRetry(ocspServerUrl, certificateId);
            // 0 means the responder answered successfully
            if (response.getStatus() == OCSPRespStatus.SUCCESSFUL) {
                BasicOCSPResp basicResponse = (BasicOCSPResp)response.getResponseObject();
                // Only the first certificate from the BouncyCastle "BC" provider is used as the
                // signer.
                X509Certificate[] certificates = basicResponse.getCerts("BC");
                if (certificates.length == 0) {
                    throw new OCSPException("No certificate was received to verify the signature in ocsp response");
                }

                // Done before the signature check, so the key used to verify the response is one
                // the issuer vouches for.
                checkResponderCertificate(certificates[0], certificateAuthorityCert);

                if (!basicResponse.verify(certificates[0].getPublicKey(), "BC")) {
                    throw new OCSPException("Signature from ocsp response doesn't verify");
                }

                SingleResp[] resps = basicResponse.getResponses();
                SingleResp result = null;

                // A response may hold several single responses; only the one whose ID equals the
                // queried ID is taken.
                for (int index = 0; index < resps.length; ++index) {
                    if (resps[index].getCertID().equals(certificateId)) {
                        result = resps[index];
                        break;
                    }
                }

                if (result == null) {
                    throw new OCSPException("Didn't receive back response for the queried certificate");
                }

                // The answer holds from thisUpdate until nextUpdate, or only around thisUpdate when
                // it has no nextUpdate, allowing for clock skew; an older answer is refused.
                long now = System.currentTimeMillis();
                Date validUntil = result.getNextUpdate() != null ? result.getNextUpdate() : result.getThisUpdate();
                // For example, a nextUpdate 10 minutes ago is still accepted, but one 20 minutes
                // ago is refused; a thisUpdate more than 15 minutes ahead of the local clock is
                // also refused.
                if (result.getThisUpdate().getTime() > now + MAX_CLOCK_SKEW_MS || validUntil.getTime() < now - MAX_CLOCK_SKEW_MS) {
                    throw new OCSPException("OCSP response is out of date");
                }

                // BouncyCastle reports a good status as null, so only revoked or unknown statuses
                // are logged.
                if (result.getCertStatus() != null) {
                    LogWriter.log(new Object[]{"Status: ", result.getCertStatus()});
                }

                return result;
            } else {
                // Any non-success status is raised as an OcspStatusException holding the code.
                throw new OcspStatusException(response.getStatus());
            }
        } catch (Throwable ex) {
            // Rethrows the original exception unchanged, so callers see its real type, such as
            // OCSPException.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Retries only on SocketException; any other failure is passed up at once. Ten attempts give
     * nine pauses of 50, 100, 200 up to 12800 ms, about 25.6 s in all, before the last
     * SocketException is rethrown.
     */
    private OCSPResp queryWithRetry(String ocspServerUrl, CertificateID certificateId) throws SocketException {
        int attemptsLeft = MAX_ATTEMPTS;
        int backoffMs = INITIAL_BACKOFF_MS;
        while (true) {
            try {
                // sendRequest rethrows a SocketException as itself, so this catch still sees it.
                return this.sendRequest(ocspServerUrl, certificateId);
            } catch (SocketException ex) {
                attemptsLeft--;
                if (attemptsLeft <= 0) {
                    throw ex;
                }
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException e) {
                    //whatever, ignore it
                }
                backoffMs *= 2; // exponential backoff
            }

        }
    }

    /**
     * Builds a request for one certificate ID and POSTs its DER bytes as application/ocsp-request
     * through the configured proxy.
     */
    private OCSPResp sendRequest(String ocspServerUrl, CertificateID certificateId) throws SocketException {
        try {

            OCSPReqGenerator reqGen = new OCSPReqGenerator();
            reqGen.addRequest(certificateId);
            OCSPReq request = reqGen.generate();
            byte[] requestBinary = request.getEncoded();

            URL ocspServerUrlObject = new URL(ocspServerUrl);
            URLConnection connection = ocspServerUrlObject.openConnection(this.proxy);
            if (this.proxyAuthorization != null) {
                // The proxy authorization string is sent base64-encoded as Basic credentials, using
                // the platform default charset.
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(this.proxyAuthorization.getBytes()));
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Content-Length", String.valueOf(requestBinary.length));
            OutputStream out = connection.getOutputStream();
            out.write(requestBinary);
            out.flush();
            out.close();

            // The cast assumes an http or https URL.
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 code is only logged; reading the body is still attempted.
                LogWriter.log(new Object[]{"OCSP server from url " + ocspServerUrl + " responded with code " + httpConnection.getResponseCode() + " and message: " + httpConnection.getResponseMessage()});
            }

            // For HTTP codes of 400 and up, getInputStream throws an IOException, which is not
            // retried.
            InputStream in = connection.getInputStream();
            return new OCSPResp(in);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // The responder is either the issuing CA itself or a certificate issued by it for OCSP signing.
    private static void checkResponderCertificate(X509Certificate responderCert, X509Certificate issuerCert) throws Exception {
        if (responderCert.equals(issuerCert)) {
            return;
        }
        // Checks that the issuer signed this certificate, that it is valid at the current time,
        // and that it carries the OCSP-signing extended key usage.
        responderCert.verify(issuerCert.getPublicKey());
        responderCert.checkValidity();
        List<String> extendedKeyUsage = responderCert.getExtendedKeyUsage();
        if (extendedKeyUsage == null || !extendedKeyUsage.contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
            throw new OCSPException("Certificate in ocsp response is not authorized to sign ocsp responses");
        }
    }

    // Rethrows any exception, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to an inferred unchecked T lets checked exceptions pass without a
        // throws clause; the RuntimeException return type lets callers write "throw
        // sneakyThrow(ex)" so the compiler knows the branch ends.
        throw (T) thrown;
    }
}
