/*
 * Wraps another OcspClient and reuses its answers. Each answer is keyed by the certificate serial
 * and issuer pair together with the responder URL. A stored answer is returned only if it was
 * stored no earlier than the caller's oldest accepted time and is at most maxAgeSeconds old. On a
 * miss the delegate is queried and its answer replaces the stored one. Expired entries are never
 * removed; they stay in the map until overwritten.
 */
package com.app.ocsp;

import com.evvavel.util.CertificateSerialPair;
import com.util.pair.Pair;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.ocsp.SingleResp;

public class CachingOcspClient implements OcspClient {
    private final OcspClient delegate;
    private final int maxAgeSeconds;
    /**
     * The same certificate asked of two different responder URLs is cached as two separate
     * entries.
     */
    private final Map<Pair<CertificateSerialPair, String>, CacheEntry> cache = new HashMap<>();

    public CachingOcspClient(OcspClient delegate, int maxAgeSeconds) {
        this.delegate = delegate;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public SingleResp query(BigInteger serialCertificateNumber, X509Certificate certificateAuthorityCert, String ocspServerUrl, Date oldestCacheResult) {
        CertificateSerialPair lookupCert = new CertificateSerialPair(serialCertificateNumber, certificateAuthorityCert);
        SingleResp result = this.lookup(lookupCert, ocspServerUrl, oldestCacheResult);
        // A stored null response can't be told apart from a miss, so it is fetched again every
        // time.
        if (result == null) {
            result = this.delegate.query(serialCertificateNumber, certificateAuthorityCert, ocspServerUrl, oldestCacheResult);
            this.store(lookupCert, ocspServerUrl, result);
        }

        return result;
    }

    private void store(CertificateSerialPair certificate, String ocspServerUrl, SingleResp result) {
        this.cache.put(new Pair<>(certificate, ocspServerUrl), new CacheEntry(result, new Date()));
    }

    private SingleResp lookup(CertificateSerialPair certificate, String ocspServerUrl, Date oldestResult) {
        CacheEntry entry = this.cache.get(new Pair<>(certificate, ocspServerUrl));
        // Both limits must pass. For example, with maxAgeSeconds 300, an entry 300.9 s old is
        // truncated to 300 s and still hit, while one 301 s old misses.
        if (entry != null && !entry.getCachedAt().before(oldestResult) && ageSeconds(entry.getCachedAt(), new Date()) <= this.maxAgeSeconds) {
            return entry.getResponse();
        } else {
            return null;
        }
    }

    /**
     * Age in whole seconds, truncated toward zero; it is negative if the clock moved back, which
     * counts as fresh.
     */
    private static long ageSeconds(Date cached, Date now) {
        return (now.getTime() - cached.getTime()) / 1000L;
    }

    private static class CacheEntry {
        private final SingleResp response;
        private final Date cachedAt;

        public CacheEntry(SingleResp response, Date cachedAt) {
            this.response = response;
            this.cachedAt = cachedAt;
        }

        public SingleResp getResponse() {
            return this.response;
        }

        public Date getCachedAt() {
            return this.cachedAt;
        }
    }
}
