/*
 * Reads one ASN.1 object from the stream, converts it to a CertificateList and wraps it as a
 * BcCrl; only that first object is read.
 */
package com.zennetec;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.CertificateList;

public final class CrlParser {
	private CrlParser() {
	}

	public static BcCrl parse(InputStream is) throws IOException, CRLException {
		ASN1InputStream asn1 = new ASN1InputStream(is);
		CertificateList obj = CertificateList.getInstance(asn1.readObject());
		return new BcCrl(obj);
	}
}
