/*
 * Static factory for OCSP clients: a direct HTTP client, an HTTP client through a given proxy with
 * optional Basic credentials, or any client wrapped in a cache with a maximum entry age.
 */
package com.app.ocsp;

import java.net.Proxy;

public class OcspClientFactory {
    private OcspClientFactory() {

    }

    public static OcspClient createDefault() {
        return new HttpOcspClient(Proxy.NO_PROXY, null);
    }

    public static OcspClient createWithProxy(Proxy proxy, String authorization) {
        return new HttpOcspClient(proxy, authorization);
    }

    public static OcspClient withCache(OcspClient decoratee, int maxCacheAgeSeconds) {
        return new CachingOcspClient(decoratee, maxCacheAgeSeconds);
    }
}
