/*
 * Pairs a serial number with an X.509 certificate in final fields, and compares both fields in
 * equals and hashCode, so a pair can serve as a map key or set element even when either field is
 * null.
 */
package com.evvavel.util;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class CertificateSerialPair {
    private final BigInteger serialNumber;
    private final X509Certificate certificate;

    public CertificateSerialPair(BigInteger serialNumber, X509Certificate certificate) {
        this.serialNumber = serialNumber;
        this.certificate = certificate;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The certificate hash is folded in before the serial hash, and a null field adds 0. With
        // both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass is never equal to an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CertificateSerialPair other = (CertificateSerialPair) obj;
        // Two null certificates count as equal here, and the serial numbers follow the same rule
        // below.
        if (certificate == null) {
            if (other.certificate != null) {
                return false;
            }
        } else if (!certificate.equals(other.certificate)) {
            return false;
        }
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }
        return true;
    }
}
