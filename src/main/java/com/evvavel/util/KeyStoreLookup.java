package com.evvavel.util;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import com.app.logging.LogWriter;

/**
 * Provides methods to look up certificates in a {@link KeyStore}.
 *
 */
public class KeyStoreLookup {
	private final KeyStore keyStore;

	public KeyStoreLookup(KeyStore trustStore) {
		super();
		this.keyStore = trustStore;
	}

    /**
     * Determines the issuer names of all self-signed certificates in the key
     * store that can be reached from the certificates with the given subject
     * by following their issuers.
     */
    public X500Principal[] getIssuerPrincipals(X500Principal principal) {
        // Each lookup starts with an empty set of visited certificates.
        Set<X500Principal> issuerNames = collectIssuerPrincipals(principal, new HashSet<X509Certificate>());
        X500Principal[] issuerArray = new X500Principal[issuerNames.size()];
        issuerNames.toArray(issuerArray);
        return issuerArray;
    }

    /**
     * Walks along the issuer chains of the key store certificates with the
     * given subject and collects the names of the self-signed certificates
     * at their ends.
     *
     * @param principal Subject to start the search at.
     * @param ignore Certificates already visited on the current path.
     * @return The issuer names of the self-signed certificates found.
     */
    private Set<X500Principal> collectIssuerPrincipals(X500Principal principal, Set<X509Certificate> ignore) {
        // Self-signed is judged by issuer name equal to subject name, without checking a
        // signature.
        Set<X500Principal> issuerList = new HashSet<>();
       
        final X509Certificate[] possibleIssuers = findCertificatesBySubject(principal);
        
        for (int i=0; i < possibleIssuers.length; i++) {
            // Skipping certificates already on the current path stops cycles between cross-issued
            // certificates.
            if (!ignore.contains(possibleIssuers[i])) {
                if (possibleIssuers[i].getIssuerX500Principal().equals(possibleIssuers[i].getSubjectX500Principal())) {
                    issuerList.add(possibleIssuers[i].getIssuerX500Principal());
                } else {
                    // The ignore set is copied per branch, so it tracks one path only. A
                    // certificate reached by two paths is walked twice, and the result set merges
                    // the duplicates.
                    HashSet<X509Certificate> further = new HashSet<>(ignore);
                    further.add(possibleIssuers[i]);
                    issuerList.addAll(collectIssuerPrincipals(possibleIssuers[i].getIssuerX500Principal(), further));
                }
            }
        }
        
        return issuerList;
    }

	/**
	 * Looks for certificates in the key store whose subject equals the given
	 * principal.
	 *
	 * @param principal The subject to look for.
	 * @return All matching certificates
	 */
	public X509Certificate[] findCertificatesBySubject(Principal principal) {
		List<X509Certificate> matchedIssuers = new ArrayList<>();
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// A null or non-X.509 entry throws here. The catch below logs it and the matches
				// found so far are still returned.
				final X509Certificate assumedIssuer = (X509Certificate) keyStore.getCertificate(alias);
				// X500Principal.equals is true only for another X500Principal with the same
				// canonical name.
				if (assumedIssuer.getSubjectX500Principal().equals(principal)) {
					matchedIssuers.add(assumedIssuer);
				}
			}
		} catch (Exception e) {
			LogWriter.error(e);
		}

		X509Certificate[] matchedArr = new X509Certificate[matchedIssuers.size()];
		matchedIssuers.toArray(matchedArr);
		return matchedArr;
	}

}
