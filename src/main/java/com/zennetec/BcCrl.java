/*
 * Bouncy Castle X509CRL built from a parsed CertificateList that also keeps that structure, so
 * getRevokedEntries can return the raw ASN.1 revoked entries of the TBS part; the other three
 * methods delegate unchanged to the superclass.
 */
package com.zennetec;

import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Set;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.jce.provider.X509CRLObject;

public class BcCrl extends X509CRLObject {

	private final CertificateList certList;

	public BcCrl(CertificateList obj) throws CRLException {
		super(obj);
		this.certList = obj;
	}

	public TBSCertList.CRLEntry[] getRevokedEntries() {
		return certList.getTBSCertList().getRevokedCertificates();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return super.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return super.getNonCriticalExtensionOIDs();
	}

	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		return super.getRevokedCertificates();
	}

}
