/*
 * Validates an X.509 certificate by building a chain to a self-issued root from the certificate
 * store, then checking each link's signature, validity period, CA constraints and revocation
 * status. It can also verify attribute certificates tied to that certificate. buildPath searches
 * depth first over candidate issuers and calls validateChain once it reaches a certificate whose
 * issuer and subject names match. validateChain asks OCSP first and falls back to CRLs held in the
 * CrlManager, reading a RevocationState that the revocation checks fill, so a CA revoked for a
 * benign reason after the leaf was issued can be tolerated. Each step writes a readable trace to
 * the given PrintWriter. Most failures end as false; CrlException escapes when a CRL is past its
 * next update and fetching is disabled.
 */
package com.evvavel.util;

import com.zennetec.CrlException;
import com.zennetec.CrlManager;
import com.evvavel.crypto.EcCurveLookup;
import com.app.logging.LogWriter;
import com.app.ocsp.OcspClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * The validator's own fields are fixed at construction; each call builds its own chain list and
 * RevocationState objects.
 */
public class CertificatePathValidator {

	/**
	 * May be null, in which case validateChain goes straight to CRL checking.
	 */
	private final OcspClient ocspClient;
	private final CrlManager crlStore;
	/**
	 * Searched by subject name for issuer candidates, both when building chains and when finding
	 * attribute certificate issuers, and asked for alternative issuer principals when no CRL is
	 * keyed by a certificate's issuer.
	 */
	private final KeyStoreLookup certStore;
	/**
	 * When false, an expired CRL raises CrlException from retryWithFreshCrl while a missing CRL is
	 * accepted by checkCrlFallback; when true, both cases trigger one refresh through
	 * crlStore.updateExpired and a recheck.
	 */
	private final boolean crlFetchAllowed;
	/**
	 * Consulted only when the checked certificate carries no OCSP URL in its Authority Information
	 * Access extension; it must be non-null then, because checkOcsp calls isEmpty on it.
	 */
	private final Collection<String> ocspResponders;

	public CertificatePathValidator(KeyStoreLookup certificateStore,
			OcspClient ocspClient, Collection<String> ocspResponders,
			CrlManager crlStore, boolean crlFetchAllowed) {
		this.ocspClient = ocspClient;
		this.ocspResponders = ocspResponders;
		this.certStore = certificateStore;
		this.crlStore = crlStore;
		this.crlFetchAllowed = crlFetchAllowed;
	}

	/**
	 * Validates a certificate and optionally verifies it's related attribute
	 * certificates.
	 *
	 * @param ps
	 *            stream for logging
	 * @param certificate
	 *            Certificate to check
	 * @param attrCertificates
	 *            Related attribute certificates
	 * @param validateAt
	 *            The date to validate at
	 * @param ensureNonRepudiation
	 *            If true it is ensured that the certificate is signing cert
	 * @return true if the certificate (and optionally the related attribude
	 *         certificates) is valid; false if not or in case of errors
	 */
	public boolean validateCertificate(PrintWriter ps,
			X509Certificate certificate,
			List<CertificateWrapper> attrCertificates, Date validateAt,
			boolean ensureNonRepudiation) throws CrlException {

		// Check key usage allows signing or non repudiation
		if (ensureNonRepudiation) {
			// Key usage bits 0 and 1 are digitalSignature and nonRepudiation; a certificate
			// without the extension (null) passes, and so does one with either bit set.
			boolean[] ku = certificate.getKeyUsage();
			if (ku != null && !ku[1] && !ku[0]) {
				ps.println("The certificate can not be used for non repudiation purposes");
				return false;
			}
		}
		// Build the certificate path to the root cert
		ps.println("Building and validating certificate path");
		ps.println();
		// Filled by buildPath with the certificate at index 0 and each issuer after it, ending at
		// the self-issued root.
		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		// A null minNotBefore means the certificate itself must be valid at validateAt, with no
		// earlier reference date allowed.
		boolean valid = buildPath(ps, certificate, certChain, validateAt, null);
		if (!valid) {
			ps.println("Certificate is invalid");
			return false;
		} else {
			ps.println("Certificate is valid");
			ps.println();
		}

		// certChain.get(1) is the issuer directly above the certificate; attribute certificates
		// signed by that same certificate skip the stricter issuer path check in
		// validateAttributeCertificates.
		return attrCertificates == null
				|| attrCertificates.isEmpty()
				|| validateAttributeCertificates(ps, validateAt,
						attrCertificates, certChain.get(1));
	}

	/**
	 * Checks revocation status of an attribute certificate. If the
	 * attributeCertificate is valid and ensureValidCertificate is true then the
	 * issuer certificate is checked to be valid, possible ca's key usage and
	 * validity time and using the attribute certificates validity time. This
	 * will put strict requirements on the validity of certificates and their
	 * revocation status You should rather use
	 * validateCertificate(PrintWriter ps, X509Certificate certificate,
	 * List<CertificateWrapper> attrCertificates, Date validateAt, boolean
	 * ensureNonRepudiation) for validating a certificate and possibly it's
	 * related attribute certificates
	 */
	public boolean checkAttributeCertificateRevocation(PrintWriter ps,
			CertificateWrapper attributeCertificate,
			X509Certificate signingCert, Date validateAt,
			boolean ensureValidCertificate) throws CrlException {

		// OCSP uses the URL from the attribute certificate's Authority Information Access
		// extension, or the configured responders when it has none. Any exception, including
		// checkOcsp's own one when no responder answered, drops into the CRL check below.
		ps.println("Checking revocation status on the attribute certificate using ocsp");
		try {
			if (!checkOcsp(ps,
					attributeCertificate.getRevocationSerialNumber(), signingCert,
					validateAt, extractOcspUrlFromAttributeCertificate(attributeCertificate),
					new RevocationState())) {
				return false;
			}
		} catch (Exception e) {
			// checkedThroughCaCertificate is false here, so CRLs restricted to CA certificates are
			// skipped, and allowFallback true permits one fresh-CRL retry; a CrlException thrown
			// here leaves this method.
			ps.println("Checking revocation status on the attribute certificate using crls");
			if (!checkCrl(ps, attributeCertificate.getRevocationSerialNumber(),
					attributeCertificate.getIssuerPrincipal(), validateAt,
					false, new RevocationState(), true)) {
				return false;
			}
		}
		ps.println("The attribute certificate was not revoked");
		ps.println();

		// Bit 5 of key usage is keyCertSign; unlike validateChain, a missing extension is rejected
		// here.
		if (ensureValidCertificate) {
			boolean[] ku = signingCert.getKeyUsage();
			if (ku == null) {
				ps.println("KeyUsage extension is missing from issuer certificate");
				return false;
			} else if (ku[5] == false) {
				ps.println("Certificate signing is not an allowed key usage");
				return false;
			}
			// The attribute certificate's notBefore is passed as minNotBefore, so an issuer
			// certificate expired at validateAt still passes if it was valid when the attribute
			// certificate began its validity.
			List<X509Certificate> signingCertPath = new ArrayList<X509Certificate>();
			boolean valid = buildPath(ps, signingCert, signingCertPath,
					validateAt, attributeCertificate.getNotBefore());

			if (!valid) {
				ps.println("Issuer certificate is invalid");
				return false;
			} else {
				ps.println("Issuer certificate is valid");
			}

		}

		return true;
	}

	/**
	 * Reads the OCSP responder URL from the attribute certificate's Authority Information Access
	 * extension; null when the extension is absent or has no OCSP URI.
	 */
	private static String extractOcspUrlFromAttributeCertificate(
			CertificateWrapper attributeCertificate) {
		return parseAccessLocation(
				attributeCertificate
						.getExtensionValue(X509Extensions.AuthorityInfoAccess
								.getId()), X509ObjectIdentifiers.ocspAccessMethod);
	}

	/**
	 * Same lookup for a regular certificate; it runs inside validateChain's OCSP try, so a
	 * decoding RuntimeException there sends the check to CRLs.
	 */
	private static String extractOcspUrlFromCertificate(X509Certificate cert) {
		return parseAccessLocation(
				cert.getExtensionValue(X509Extensions.AuthorityInfoAccess
						.getId()), X509ObjectIdentifiers.ocspAccessMethod);
	}

	/**
	 * getExtensionValue returns the DER OCTET STRING that wraps the extension, so the value is
	 * decoded twice: first to the octet string, then its contents to the AccessDescription
	 * sequence. Decoding IO errors become RuntimeException.
	 */
	private static String parseAccessLocation(byte[] value,
			DERObjectIdentifier accessMethod) {
		if (null == value) {
			return null;
		}
		AuthorityInformationAccess authorityInformationAccess;
		try (ASN1InputStream ini = new ASN1InputStream(
				new ByteArrayInputStream(value));) {
			DEROctetString oct = (DEROctetString) ini.readObject();
			try (ASN1InputStream inio = new ASN1InputStream(oct.getOctets());) {
				authorityInformationAccess = new AuthorityInformationAccess(
						(ASN1Sequence) inio.readObject());
			}
		} catch (IOException e) {
			throw new RuntimeException("IO error: " + e.getMessage(), e);
		}
		AccessDescription[] accessDescriptions = authorityInformationAccess
				.getAccessDescriptions();
		// The first description whose method matches and whose location is a URI wins; other
		// location types are skipped, and no match yields null.
		for (AccessDescription accessDescription : accessDescriptions) {
			if (accessDescription.getAccessMethod().equals(accessMethod)) {
				GeneralName gn = accessDescription.getAccessLocation();
				if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
					return DERIA5String.getInstance(gn.getName())
							.getString();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the result of validateChain for the first candidate path that reaches a self-issued
	 * certificate and validates. Recursion stops at a certificate already in the chain (by
	 * equals), at a certificate whose issuer name equals its subject name, or when the store has
	 * no certificate with the issuer's subject name.
	 */
	private boolean buildPath(PrintWriter stream, X509Certificate cert,
			List<X509Certificate> certChain, Date validateAt, Date minNotBefore)
			throws CrlException {

		// Don't allow cert chain loops
		if (certChain.contains(cert)) {
			stream.println("The certificate is already in path");
			return false;
		}
		certChain.add(cert);

		// Find all issuer certificates based on issuer principal name
		X500Principal firstIssuer = cert.getIssuerX500Principal();
		// Only names are compared here; the root's own signature is checked later in
		// validateChain.
		if (firstIssuer.equals(cert.getSubjectX500Principal())) {
			stream.println("Found self signed certificate; validating the path");
			stream.println();
			return validateChain(stream, certChain, validateAt, minNotBefore);
		} else {
			stream.println("Finding issuer certificate for certificate owned by: "
					+ CertificateWrapper.fixUmlauts(cert.getSubjectDN()
							.getName()));
			stream.println();
			X509Certificate[] issuers = certStore
					.findCertificatesBySubject(firstIssuer);
			if (issuers.length == 0) {
				stream.println("No issuer certificate could be found");
				stream.println();
				return false;
			}

			// Each candidate gets a copy of the current chain, so a failed branch leaves certChain
			// untouched. Example: if the leaf's issuer name matches store certificates C1 and C2,
			// C1 is tried first; when every path through C1 fails validation, that copy is dropped
			// and C2 is tried from the same prefix. On success the winning copy replaces the
			// caller's list content, which is how validateCertificate sees the full chain.
			for (int i = 0; i < issuers.length; i++) {
				List<X509Certificate> tmpChain = new ArrayList<X509Certificate>(
						certChain);
				stream.println("Building and validating a path with issuer certificate: ");
				stream.println("-Serial Number: "
						+ issuers[i].getSerialNumber().toString(16));
				stream.println("-Issued by: "
						+ CertificateWrapper.fixUmlauts(issuers[i]
								.getIssuerDN().getName()));
				stream.println("-Name: "
						+ CertificateWrapper.fixUmlauts(issuers[i]
								.getSubjectDN().getName()));
				stream.println();

				if (buildPath(stream, issuers[i], tmpChain, validateAt,
						minNotBefore)) {
					certChain.clear();
					certChain.addAll(tmpChain);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For each attribute certificate, takes the first store certificate with the issuer's subject
	 * name that verifies its signature, then checks the validity period and revocation; the first
	 * failure ends the loop with false.
	 */
	private boolean validateAttributeCertificates(PrintWriter stream,
			Date validateAt, List<CertificateWrapper> attrCertificates,
			Certificate signingCert) throws CrlException {
		if (attrCertificates == null) {
			return true;
		}
		for (CertificateWrapper attrCert : attrCertificates) {
			stream.println("Related Attribute Certificate found.");
			stream.println("Attribute Certificate details:");
			stream.println("-Serial Number: "
					+ attrCert.getHolderSerialNumber().toString(16));
			stream.println("-Issued by: "
					+ CertificateWrapper.fixUmlauts(attrCert.getIssuerPrincipal()
							.toString()));
			stream.println("-Attribute: " + attrCert.getAttributeText());
			stream.println();
			// Find corresponding certificate
			X509Certificate[] issuerCerts = certStore
					.findCertificatesBySubject(attrCert.getIssuerPrincipal());
			if (issuerCerts.length == 0) {
				stream.println("The issuer certificate of the attribute certificate could not be found");
				return false;
			}
			X509Certificate issuerCert = null;
			for (X509Certificate candidate : issuerCerts) {
				if (attrCert.isSignedBy(candidate)) {
					issuerCert = candidate;
					stream.println("The attribute certificate signature is verified by issuer's certificate.");
					break;
				}
			}
			if (issuerCert == null) {
				stream.println("The attribute certificate signature is NOT verified by issuer's certificate.");
				return false;
			}

			stream.println();
			// Both bounds are strict, so a validateAt equal to notBefore or notAfter counts as
			// outside. Example: with notBefore 10:00 and validateAt 10:00, before() is false and
			// the method returns false.
			if (!attrCert.getNotBefore().before(validateAt)
					|| !validateAt.before(attrCert.getNotAfter())) {
				stream.println("WARNING: The attribute certificate is not valid for checking date (it is valid between: "
						+ attrCert.getNotBefore() + " and " + attrCert.getNotAfter() + ")");
				return false;
			} else {
				stream.println("The attribute certificate is valid between: "
						+ attrCert.getNotBefore() + " and " + attrCert.getNotAfter());
				stream.println();
			}
			// The stricter issuer check (key usage plus a full path) runs only when the issuer
			// differs from signingCert, the certificate just above the validated one, whose path
			// validateChain already covered.
			if (!checkAttributeCertificateRevocation(stream, attrCert, issuerCert,
					validateAt, !issuerCert.equals(signingCert))) {
				return false;
			}
		}
		return true;
	}

	/**
	 *
	 * @param validateAt
	 *            The date to check for validity at
	 * @param minNotBefore
	 *            The date at which the first certificate of the chain must
	 *            have been valid if it is not valid at validateAt; may be null
	 */
	private boolean validateChain(PrintWriter stream,
			List<X509Certificate> certChain, Date validateAt, Date minNotBefore)
			throws CrlException {
		// Walks every link except the last, checking entry i against entry i+1 as its issuer; the
		// last entry, the self-issued root, is handled after the loop.
		for (int i = 0; i < certChain.size() - 1; i++) {
			X509Certificate checkCert = certChain.get(i);
			stream.println("Validating certificate:");
			stream.println("-Serial Number: "
					+ checkCert.getSerialNumber().toString(16));
			stream.println("-Issued by: "
					+ CertificateWrapper.fixUmlauts(checkCert.getIssuerDN()
							.getName()));
			stream.println("-Name: "
					+ CertificateWrapper.fixUmlauts(checkCert.getSubjectDN()
							.getName()));
			// Key type and size are only logged, and nothing here rejects a short key; for EC the
			// logged size is the bit length of the curve order.
			PublicKey pkey = checkCert.getPublicKey();
			if (pkey instanceof RSAPublicKey) {
				stream.println("-Key: RSA ("
						+ ((RSAPublicKey) pkey).getModulus().bitLength()
						+ " bits)");
			} else if (pkey instanceof DSAPublicKey) {
				stream.println("-Key: DSA ("
						+ ((DSAPublicKey) pkey).getY().bitLength() +" bits)");
			} else if (pkey instanceof ECPublicKey) {
				ECParameterSpec ecSpec = ((ECPublicKey) pkey).getParams();
				stream.println("-Key: ECC ("+ecSpec.getOrder().bitLength()+" bits)" 
					+ EcCurveLookup.findCurveName(ecSpec).map(c -> " (curve " + c + ")").orElse(""));
			}

			X509Certificate checkCertIssuer = certChain.get(i + 1);
			stream.println("Issuer certificate details:");
			stream.println("-Serial Number: "
					+ checkCertIssuer.getSerialNumber().toString(16));
			stream.println("-Issued by: "
					+ CertificateWrapper.fixUmlauts(checkCertIssuer
							.getIssuerDN().getName()));
			stream.println("-Name: "
					+ CertificateWrapper.fixUmlauts(checkCertIssuer
							.getSubjectDN().getName()));
			stream.println();

				// Verify signature of the checked certificate
				if (!CertificateUtils.verifySignedBy(checkCert,
						checkCertIssuer)) {
					stream.println("The certificate signature is not verified by issuer's certificate.");
					return false;
				} else {
					stream.println("The certificate signature is verified by issuer's certificate.");
					stream.println();
				}
			
			// checkValidity throws when validateAt is outside the period, and the catch then tries
			// an earlier reference date. For the first entry that date is minNotBefore, and
			// without one the chain fails; for a CA it is the notBefore of the certificate it
			// issued. Example: an intermediate that has expired still passes if it was valid when
			// the certificate below it began its validity.
			try {
				checkCert.checkValidity(validateAt);				
				stream.println("Certificate is valid between: "
						+ checkCert.getNotBefore() + " and "
						+ checkCert.getNotAfter());
				stream.println();
			} catch (Exception e) {
				stream.println("Certificate is expired or not valid yet; validity is between: "
						+ checkCert.getNotBefore() + " and " + checkCert.getNotAfter());
				if (i == 0 && (minNotBefore == null || !checkCaValidity(stream, checkCert, minNotBefore))) {
					return false;
				}
				if (i > 0 && !checkCaValidity(stream, checkCert,	certChain.get(i - 1).getNotBefore())) {
					return false;
				}
			}

			// getBasicConstraints returns -1 when the certificate is not a CA; because the
			// extension must be present for this test, an issuer with no BasicConstraints
			// extension is accepted and only an explicit non-CA one is rejected.
			if (checkCertIssuer.getExtensionValue(X509Extensions.BasicConstraints.getId()) != null 
					&& checkCertIssuer.getBasicConstraints() == -1) {
				stream.println("Issuer certificate is not a valid CA certificate conforming"
						+ " to its \"BasicConstraints\" extension");
				return false;
			}
			// identify if key usage allows certificate signing
			boolean[] keyUsage = checkCertIssuer.getKeyUsage();
			// Bit 5 is keyCertSign; a missing extension only produces a warning.
			if (keyUsage == null) {
				stream.println("WARNING: KeyUsage extension is missing from issuer certificate."
						+ "Assuming it correct.");
				stream.println();
			} else if (keyUsage[5] == false) {
				stream.println("Issuer certificate is not a valid CA certificate; certificate signing isn't an allowed key usage");
				return false;
			}

				// Set when OCSP is unavailable or gave no answer, which switches this link to CRL
				// checking; an OCSP revocation does not set it.
				boolean foundBadResponses = false;

				if (ocspClient != null) {
					stream.println("Checking revocation status through ocsp");
					try {
						RevocationState rs = new RevocationState();
						// checkOcsp returns false only when a responder reports a revocation
						// before validateAt, after filling rs; when no responder answered it
						// throws, which lands in the catch below.
						boolean certificateRevoked = !checkOcsp(stream,
								checkCert.getSerialNumber(),
								checkCertIssuer,
								validateAt,
								extractOcspUrlFromCertificate(checkCert),
								rs);
						if (certificateRevoked) {
							// A revoked CA (i > 0) is tolerated when the reason is neither
							// unspecified nor keyCompromise and the leaf's notBefore precedes the
							// revocation date. Example: an intermediate revoked for
							// cessationOfOperation after the leaf was issued keeps the chain
							// valid, while the same revocation for keyCompromise fails it.
							if (i > 0 && rs.revoked &&
								rs.reason != CRLReason.unspecified && rs.reason != CRLReason.keyCompromise
								&& certChain.get(0).getNotBefore().before(rs.revocationDate)) {
								// Skip checking of revocation status of certificates before the revoked CA
							} else {
								return false;
							}							
						}
						
					} catch (Exception e) {
						foundBadResponses = true;
					}
				} else {
					foundBadResponses = true;
				}
				// CRLs are skipped for self-issued certificates inside the chain. Passing i > 0
				// tells checkRevokedInCrl that a CA certificate is checked, which matters for CRLs
				// scoped by an issuing distribution point. The same revoked-CA allowance as for
				// OCSP applies, using the rs that the CRL check filled.
				if (foundBadResponses) {
					stream.println("Checking revocation status with crls");
					RevocationState rs = new RevocationState();
					if (!isSelfSigned(checkCert) && !checkCrl(stream,
							checkCert.getSerialNumber(), checkCert.getIssuerX500Principal(), validateAt, i > 0, rs, true)) {
						if (i > 0 && rs.revoked &&
							rs.reason != CRLReason.unspecified && rs.reason != CRLReason.keyCompromise
							&& certChain.get(0).getNotBefore().before(rs.revocationDate)) {
							// Skip checking of revocation status of certificates before the revoked CA
						} else {
							return false;
						}							
					}
				}				

			stream.println("Certificate exists and was not revoked");
			stream.println();
		}
		// The last entry is the certificate buildPath found with matching issuer and subject
		// names; it gets a signature check through CertificateUtils.isSelfSigned and a validity
		// check, but no revocation check.
		X509Certificate selfCert = certChain.get(certChain.size() - 1);
		stream.println("Validating self signed certificate:");
		stream.println("-Serial Number: "
				+ selfCert.getSerialNumber().toString(16));
		stream.println("-Issued by: "
				+ CertificateWrapper.fixUmlauts(selfCert.getIssuerDN()
						.getName()));
		stream.println("-Name: "
				+ CertificateWrapper.fixUmlauts(selfCert.getSubjectDN()
						.getName()));
		if (!CertificateUtils.isSelfSigned(selfCert)) {
			stream.println("The certificate signature is not verified by issuer's certificate.");
			return false;
		} else {
			stream.println("The certificate signature is verified by issuer's certificate.");
			stream.println();
		}
		try {
			selfCert.checkValidity(validateAt);
			stream.println("Certificate is valid between: "
					+ selfCert.getNotBefore() + " and "
					+ selfCert.getNotAfter());
			stream.println();
		} catch (Exception e) {
			stream.println("Certificate is expired or not valid yet; validity is between: "
							+ selfCert.getNotBefore() + " and " + selfCert.getNotAfter());
			// When the chain holds only this certificate, index is 0 and minNotBefore decides as
			// for a leaf; otherwise the root must have been valid when the certificate below it
			// began its validity.
			final int index = certChain.size() - 1;
			if (index == 0 && (minNotBefore == null || !checkCaValidity(stream, selfCert, minNotBefore))) {
				return false;
			}
			if (index > 0 && !checkCaValidity(stream, selfCert,	certChain.get(index - 1).getNotBefore())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares names only; validateChain uses it to skip CRL lookups for self-issued certificates
	 * inside the chain.
	 */
	private static boolean isSelfSigned(X509Certificate cert) {
		return cert.getIssuerX500Principal().equals(
				cert.getSubjectX500Principal());
	}

	/**
	 *
	 * @return true if the ocsp responder reports the certificate as not
	 *         revoked, false if it reports the certificate as revoked
	 * @throws Exception
	 *             if no ocsp responder could check the status
	 */
	private boolean checkOcsp(PrintWriter stream,
			BigInteger certificateSerialNumber, X509Certificate signingCert,
			Date validateAt, String ocspUri, RevocationState rs) throws Exception {
		// A URL taken from the certificate replaces the configured list entirely; only when there
		// is none are the configured responders tried in order.
		if (ocspUri != null || !ocspResponders.isEmpty()) {
			Collection<String> ocspResponderList = ocspUri != null ? Arrays
					.asList(ocspUri) : ocspResponders;
			try {
				for (String resp : ocspResponderList) {
					stream.println("Querying status of certificate with ocsp responder "
							+ resp);
					CertificateStatus status = (CertificateStatus) ocspClient.query(
							certificateSerialNumber, signingCert, resp,
							validateAt).getCertStatus();
					// In the BouncyCastle OCSP API a null status means good, so the first good
					// answer ends the search with true.
					if (status == null) {
						return true;
					} else if (status instanceof UnknownStatus) {
						// An unknown answer moves on to the next responder; if every responder
						// says unknown, the loop ends and the method throws.
						stream.println("The ocsp responder doesn't know about this certificate");
					} else if (status instanceof RevokedStatus) {
						RevokedStatus revokedStatus = (RevokedStatus) status;
						// A revocation dated after validateAt means the certificate was still good
						// then, so true is returned. Otherwise rs records the revocation, its date
						// and its reason, defaulting to unspecified when the response carries
						// none, for validateChain's revoked-CA allowance.
						if (revokedStatus.getRevocationTime().before(validateAt)) {
							rs.revoked = true;
							rs.revocationDate = revokedStatus.getRevocationTime();
							if (revokedStatus.hasRevocationReason()) {
								rs.reason = revokedStatus.getRevocationReason();
							} else {
								rs.reason = CRLReason.unspecified;
							}
							stream.println("Certificate was revoked at "
									+ revokedStatus.getRevocationTime());
							return false;
						} else {
							return true;
						}
					}
				}
			} catch (Exception e) {
				// The try wraps the whole loop, so the first query failure stops all remaining
				// responders and leads to the throw below.
				LogWriter.log(e);
				stream.println("OCSP request failed with: "+e.getMessage());
			}
		} else {
			stream.println("No OCSP url found");
		}
		// Reached after a failed query, after every responder answered unknown, or when no URL
		// exists at all; every caller treats this exception as a signal to fall back to CRLs.
		throw new Exception("Failed to check with ocsp");
	}

	/**
	 * Let's us to ignore certificate to be not valid at signing time if we know
	 * the required signature time.
	 *
	 * @param stream
	 * @param certificate
	 *            A certificate
	 * @param signingTime
	 *            Required signing time
	 * @return true is the certificate is valid at the signing time will return
	 *         true, otherwise false
	 */
	private boolean checkCaValidity(PrintWriter stream,
			X509Certificate certificate, Date signingTime) {
		// Returns true when signingTime falls inside the certificate's validity period as judged
		// by checkValidity; any exception counts as invalid.
		try {
			certificate.checkValidity(signingTime);
			stream.println("CA's certificate was valid at the time CA issued certificate");
			stream.println();
			return true;
		} catch (Exception e) {
			stream.println("CA's certificate was not valid at the time CA issued certificate");
			return false;
		}
	}

	/**
	 * Called when the CRL found has passed its next update. With fetching disabled it throws
	 * CrlException instead of returning false, so a stale CRL reaches validateCertificate's
	 * caller. With fetching enabled and allowFallback true, it refreshes once and rechecks with
	 * allowFallback false, so a CRL still stale after the refresh returns false instead of
	 * recursing again.
	 */
	private boolean retryWithFreshCrl(PrintWriter stream,
			BigInteger certificateSerialNumber,
			X500Principal issuerPrincipal, Date validateAt,
			boolean checkedThroughCaCertificate, RevocationState rs,
			boolean allowFallback) throws CrlException {
		if (crlFetchAllowed) {
			if (allowFallback) {
				stream.println("Trying to retrieve fresher crls and recheck revocation status");
				crlStore.updateExpired(validateAt);
				return checkCrl(stream, certificateSerialNumber,
						issuerPrincipal, validateAt,
						checkedThroughCaCertificate, rs, false);
			} else {
				stream.println("No fresh crl is available");
			}
			return false;
		} else {
			throw new CrlException();
		}
	}

	/**
	 * Called when no CRL for the issuer could be used at all. With fetching disabled the missing
	 * CRL is accepted as true; with fetching enabled but no retrieval URLs configured it is
	 * rejected; otherwise one refresh and recheck happen, as in retryWithFreshCrl.
	 */
	private boolean checkCrlFallback(PrintWriter stream,
			BigInteger certificateSerialNumber,
			X500Principal issuerPrincipal, Date validateAt,
			boolean checkedThroughCaCertificate, RevocationState rs,
			boolean allowFallback) throws CrlException {
		if (crlFetchAllowed) {
			if (crlStore.getConfig().retrievalUrls.length == 0) {
				stream.println("No valid,fresh crl is available. No url to download from has been defined.");
				return false;
			} else if (allowFallback) {
				stream.println("Trying to retrieve fresher crls and recheck revocation status");
				crlStore.updateExpired(validateAt);
				return checkCrl(stream, certificateSerialNumber,
						issuerPrincipal, validateAt,
						checkedThroughCaCertificate, rs, false);
			} else {
				stream.println("Fresh crl could not be found");
				return false;
			}
		} else {
			// crl status checking is optional so succeed here
			return true;
		}
	}

	/**
	 * A CRL counts as expired only when validateAt is strictly after nextUpdate, so a check
	 * exactly at nextUpdate still uses it.
	 */
	private boolean isCrlExpired(Date validateAt, X509CRL crl) {
		return validateAt.after(crl.getNextUpdate());
	}

	/**
	 *
	 * @param validateAt
	 *            The time to check for validity
	 */
	private boolean checkCrl(final PrintWriter stream,
			final BigInteger certSerialNumber,
			final X500Principal issuerPrincipal, final Date validateAt,
			final boolean checkedThroughCaCertificate, final RevocationState rs,
			final boolean allowFallback) throws CrlException {

		// First find the crl for the related issuer
		X509CRL crl = crlStore.getCrlsByIssuer().get(issuerPrincipal);
		// The direct map is keyed by CRL issuer name. When it has no entry, the search widens to
		// the CRL lists keyed by each principal that certStore.getIssuerPrincipals returns for
		// this issuer.
		if (crl == null) {
			stream.println("CRL from "
					+ CertificateWrapper.fixUmlauts(issuerPrincipal.toString())
					+ " is not available.");
			X500Principal[] issuers = certStore.getIssuerPrincipals(issuerPrincipal);
			// CRLs that were checked without finding the certificate revoked
			Set<X509CRL> usedCrls = new HashSet<X509CRL>();
			// A CRL that already cleared the certificate is in usedCrls and is not checked again
			// when it is listed under another principal; a non-empty set at the end is what makes
			// the result true.
			for (int i = 0; i < issuers.length; i++) {

				List<X509CRL> crlsForIssuer = crlStore.getCrlListsByIssuer().get(
						issuers[i]);
				if (null != crlsForIssuer) {
					// Check each crl
					for (int j = 0; j < crlsForIssuer.size(); j++) {
						crl = crlsForIssuer.get(j);
						if (null != crl && !usedCrls.contains(crl)) {

							stream.println("Assuming CRL issued by "
									+ CertificateWrapper
											.fixUmlauts(crl
													.getIssuerX500Principal()
													.toString()));

							// Jump out for retry with fresh crl if expired
							if (isCrlExpired(validateAt, crl)) {
								// An expired CRL ends the whole search with the retry result, even
								// if other CRLs remain unchecked.
								stream.println("The time when revocation status is checked: "
												+ validateAt
												+ " is after crl's next update: "
												+ crl.getNextUpdate());
								return retryWithFreshCrl(stream,
										certSerialNumber, issuerPrincipal,
										validateAt,
										checkedThroughCaCertificate, rs,
										allowFallback);
							}
							boolean checkresult = checkRevokedInCrl(crl, certSerialNumber,
									issuerPrincipal, validateAt,
									checkedThroughCaCertificate, rs, stream);
							// True means this CRL applies and does not list the certificate. False
							// with rs.revoked set is a revocation and ends the search. False
							// without it, from a distribution point scope mismatch or a decoding
							// error, skips just this CRL.
							if (checkresult) {
								usedCrls.add(crl);
							} else if (rs.revoked) {
									return false;
							}
						}
					}
				}
			}
			// No CRL cleared the certificate, either because none were found or none applied, so
			// the missing-CRL fallback decides.
			if (usedCrls.isEmpty()) {
				return checkCrlFallback(stream, certSerialNumber, issuerPrincipal,
						validateAt, checkedThroughCaCertificate, rs,
						allowFallback);
			} else {
				return true;
			}
		} else {
			stream.println("CRL from "
					+ CertificateWrapper.fixUmlauts(issuerPrincipal.toString())
					+ " is available.");
			// Jump out for retry with fresh crl
			if (isCrlExpired(validateAt, crl)) {
				stream.println("The time when revocation status is checked: "
						+ validateAt + " is after crl's next update: "
						+ crl.getNextUpdate());
				return retryWithFreshCrl(stream, certSerialNumber,
						issuerPrincipal, validateAt,
						checkedThroughCaCertificate, rs, allowFallback);
			}
			// In this direct branch a false from checkRevokedInCrl is returned unchanged, whether
			// it came from a revocation or from a scope mismatch.
			return checkRevokedInCrl(crl, certSerialNumber,
					issuerPrincipal, validateAt,
					checkedThroughCaCertificate, rs, stream);
		}
	}

	/**
	 * Returns true when the CRL applies and does not list the certificate as revoked by
	 * validateAt. It returns false when the CRL lists it (with rs filled), when its issuing
	 * distribution point excludes this kind of certificate, or when any exception occurs.
	 */
	private static boolean checkRevokedInCrl(X509CRL crl,
			BigInteger certSerialNumber, X500Principal issuerPrincipal,
			Date validateAt, boolean checkedThroughCaCertificate,
			RevocationState rs, PrintWriter stream) {
		try {
			// Check out the CRLs issuing distribution point extension
			IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
			// onlyContainsCACerts CRLs apply only to CA checks and onlyContainsUserCerts CRLs only
			// to end-entity checks; the caller's flag says which kind is being checked.
			if (idp != null) {
				if (!checkedThroughCaCertificate && idp.onlyContainsCACerts()) {
					stream.println("The checked certificate is not a CA certificate and the crl is only for CA certificates");
					return false;
				} else if (checkedThroughCaCertificate
						&& idp.onlyContainsUserCerts()) {
					stream.println("The checked certificate is a CA certificate and the crl is only for user certificates");
					return false;
				}
			}
			X509CRLEntry crlEntry;
			// A CRL with no entries revokes nothing.
			if (crl.getRevokedCertificates() == null) {
				return true;
			}
			
			crlEntry = null;
				
			// In a CRL that is not indirect, every entry belongs to the CRL issuer, so the serial
			// number alone identifies the certificate.
			if (idp == null || !idp.isIndirectCRL()) {
				Iterator<? extends X509CRLEntry> iter = crl.getRevokedCertificates()
						.iterator();
				while (iter.hasNext()) {
					X509CRLEntry entry = iter.next();
					if (entry.getSerialNumber().equals(certSerialNumber)) {
						crlEntry = entry;
						break;
					}
				}
			} else {
				// In an indirect CRL each entry's certificate issuer comes from the most recent
				// entry carrying a CertificateIssuer extension, defaulting to the CRL's own issuer
				// before any such entry. crlEntryCertIssuer is the index of that latest entry and
				// tmpEntryCertIssuer the index whose issuer currentCaName holds, so an issuer is
				// decoded only on a serial match and only when it has changed.
				X509CRLEntry tmpEntry = null;
				// Last entry carrying a certificate issuer extension
				X509CRLEntry issuerEntry = null;
				X500Principal currentCaName = crl.getIssuerX500Principal();
				int crlEntryCertIssuer = -1;
				int tmpEntryCertIssuer = -1;
				int i = 0;
				for (Iterator<?> iter = crl.getRevokedCertificates().iterator(); iter.hasNext();) {
					tmpEntry = (X509CRLEntry) iter.next();
	
					if (tmpEntry
							.getExtensionValue(X509Extensions.CertificateIssuer
									.getId()) != null) {
						crlEntryCertIssuer = i;
						issuerEntry = tmpEntry;
					}
					// Example: entries e0 (serial 5, issuer A), e1 (serial 7) and e2 (serial 7,
					// issuer B), searching serial 7 from B. At e1 the issuer index is 0, A is
					// decoded and does not match; at e2 the index becomes 2, B is decoded and e2
					// is the match. A serial match before any issuer extension keeps the CRL's own
					// issuer.
					if (tmpEntry.getSerialNumber().equals(certSerialNumber)) {
						if (tmpEntryCertIssuer != crlEntryCertIssuer) {
							currentCaName = getCertificateIssuer(issuerEntry);
							tmpEntryCertIssuer = crlEntryCertIssuer;
						}
						if (issuerPrincipal.equals(currentCaName)) {
							crlEntry = tmpEntry;
							break;
						}
					}
					i++;
				}
			}
			if (crlEntry == null) {
				return true;
			}
			
			// Verify the revocation state
			if (crlEntry.getRevocationDate().after(validateAt)) {
				// Certificate is not revoked
				return true;
			} else {
				// Reached when the entry's revocation date is on or before validateAt; an entry
				// dated later counts as not revoked.
				rs.revoked = true;
				rs.revocationDate = crlEntry.getRevocationDate();
				// The reason code extension is an OCTET STRING wrapping a DER ENUMERATED, hence
				// two decoding passes; without the extension rs.reason keeps its unspecified
				// default.
				byte[] extnValue = crlEntry
						.getExtensionValue(X509Extensions.ReasonCode.getId());
				if (extnValue != null) {
					try (ASN1InputStream ini = new ASN1InputStream(
							new ByteArrayInputStream(extnValue));) {
						// Extension value is an octet string containing DER encoded data
						ASN1OctetString str = ASN1OctetString
								.getInstance(ini.readObject());
	
						try (ASN1InputStream inio = new ASN1InputStream(
								new ByteArrayInputStream(str.getOctets()));) {
							DEREnumerated revocationReason =
									DEREnumerated.getInstance(inio.readObject());
							rs.reason = revocationReason.getValue().intValue();
						}
					}
				}
				stream.println("Certificate is listed as revoked by it's issuer's revocation list from: "
						+ crl.getThisUpdate());
				stream.println("- Revocation date: " + rs.revocationDate);
				return false;
			}
		} catch (Exception e) {
			LogWriter.log(e);
			return false;
		}
	}
	
	/**
	 * Unwraps the CertificateIssuer extension's octet string and reads the GeneralNames sequence.
	 * It takes the first element tagged directoryName and re-encodes the inner Name to build the
	 * principal. It throws when no directory name is present, which checkRevokedInCrl turns into
	 * false.
	 */
	private static X500Principal getCertificateIssuer(X509CRLEntry tmpEntry) throws Exception {
		try (ASN1InputStream ini = new ASN1InputStream(
		new ByteArrayInputStream(tmpEntry
				.getExtensionValue(X509Extensions.CertificateIssuer.getId())))) {

			ASN1OctetString str = ASN1OctetString.getInstance(ini
					.readObject());

			try (ASN1InputStream inio = new ASN1InputStream(
					new ByteArrayInputStream(str.getOctets()));) {
				ASN1Sequence seq = ASN1Sequence.getInstance(inio.readObject());

				int index = -1;
				for (int i = 0; i < seq.size(); i++) {
					DEREncodable dere = seq.getObjectAt(i);
					if (dere instanceof ASN1TaggedObject) {
						if (((ASN1TaggedObject) dere).getTagNo() == GeneralName.directoryName) {
							index = i;
							break;
						}
					}
				}
				if (index == -1) {
					throw new Exception(
							"Directory name not found in CertIssuer extension");
				}

				try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ASN1OutputStream os1 = new ASN1OutputStream(baos);) {
					os1.writeObject(((ASN1TaggedObject) seq
							.getObjectAt(index)).getObject());
					os1.flush();
					return new X500Principal(baos.toByteArray());
				}
			}							
		}
	}

	/**
	 * Returns null when the CRL has no issuing distribution point extension; otherwise it unwraps
	 * the extension's octet string and parses its contents.
	 */
	private static IssuingDistributionPoint getIssuingDistributionPoint(
			X509CRL crl) throws IOException {
		byte[] ext = crl.getExtensionValue(X509Extensions.IssuingDistributionPoint.getId());
		if (ext == null) {
			return null;
		}
		ASN1InputStream oct = new ASN1InputStream(new ByteArrayInputStream(ext));
		try {
			ASN1OctetString str = (ASN1OctetString) oct.readObject();
			oct = new ASN1InputStream(new ByteArrayInputStream(str.getOctets()));
			return IssuingDistributionPoint.getInstance(oct.readObject());
		} finally {
			try {
				oct.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Out-parameter of the revocation checks: checkOcsp and checkRevokedInCrl fill it when they
	 * find a revocation, and validateChain reads it to decide whether a revoked CA can be
	 * tolerated. Every check creates a fresh instance, so a revoked flag never carries over
	 * between checks.
	 */
	public static class RevocationState {

		static final RevocationState EMPTY = new RevocationState();

		/**
		 * Separates a real revocation from other false results, such as a CRL scope mismatch.
		 */
		boolean revoked;
		/**
		 * A CRLReason code that stays unspecified when the source gives no reason.
		 */
		int reason = CRLReason.unspecified;
		Date revocationDate;
	}
}
