/*
 * Maps a public key to a date derived from its size, using three fixed tables filled in static
 * blocks: RSA modulus length, DSA p and q lengths, and EC group order length. getExpiryDate picks
 * a lookup by the key's runtime type. Each lookup walks its table in ascending order, keeps the
 * date of the last row the key meets, and stops at the first row the key falls short of. A key
 * smaller than the first row throws UnsupportedAlgorithmException, and so does a key of any other
 * type, using the caller's algorithm name. The tables are only filled at class load.
 */
package com.zalrorel.download;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Class for finding certificates' expiry date for algorithms based on length of keys.
 */
public class CertificateExpiry {

    /**
     * Private constructor: only static lookups are offered.
     */
    private CertificateExpiry() {
    }

    /**
     * Rows must stay in ascending bit order, since rsaExpiryDate stops at the first row larger
     * than the key; the 1976 row makes sizes from 1976 up to 2047 take the same date as the 2048
     * row.
     */
    private static final List<RsaLimit> rsaLimits = new ArrayList<>();

    static {
        rsaLimits.add(new RsaLimit(768, endOfYear(2000)));
        rsaLimits.add(new RsaLimit(1024, endOfYear(2007)));
        rsaLimits.add(new RsaLimit(1280, endOfYear(2008)));
        rsaLimits.add(new RsaLimit(1536, endOfYear(2009)));
        rsaLimits.add(new RsaLimit(1728, endOfYear(2010)));
        rsaLimits.add(new RsaLimit(1976, endOfYear(2021)));
        rsaLimits.add(new RsaLimit(2048, endOfYear(2021)));
    }

    /**
     * Builds midnight at the start of December 31 of the given year in the default time zone; the
     * rows keep only the resulting Date.
     */
    private static Calendar endOfYear(int year) {
        return new GregorianCalendar(year, Calendar.DECEMBER, 31);
    }

    /**
     * One RSA row: the minimum rounded modulus length, and the date given to keys at least that
     * long.
     */
    private static class RsaLimit {
        private final int bits;
        private final Date date;

        RsaLimit(int bits, Calendar date) {
            this.bits = bits;
            this.date = date.getTime();
        }

        public int getBits() {
            return bits;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * Ordered by p length and then q length; a key must meet both minimums of a row to take its
     * date, so a 2048/160 key stops at the 2048/224 row and takes the 2048/160 date.
     */
    private static final List<DsaLimit> dsaLimits = new ArrayList<>();

    static {
        dsaLimits.add(new DsaLimit(1024, 160, endOfYear(2007)));
        dsaLimits.add(new DsaLimit(1280, 160, endOfYear(2008)));
        dsaLimits.add(new DsaLimit(1536, 160, endOfYear(2009)));
        dsaLimits.add(new DsaLimit(2048, 160, endOfYear(2009)));
        dsaLimits.add(new DsaLimit(2048, 224, endOfYear(2015)));
        dsaLimits.add(new DsaLimit(2048, 256, endOfYear(2021)));
    }

    /**
     * One DSA row: minimum p length, minimum q length and the date given to keys meeting both.
     */
    private static class DsaLimit {
        private final int bits;
        private final int qBits;
        private final Date date;

        DsaLimit(int bits, int qBits, Calendar date) {
            this.bits = bits;
            this.qBits = qBits;
            this.date = date.getTime();
        }

        public int getBits() {
            return bits;
        }

        public int getQBits() {
            return qBits;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * Compared against the bit length of the curve's group order without rounding: an order under
     * 224 bits throws, 224 to 249 bits takes the first date, and 250 or more takes the second.
     */
    private static final List<EcLimit> ecLimits = new ArrayList<>();

    static {
        ecLimits.add(new EcLimit(224, endOfYear(2015)));
        ecLimits.add(new EcLimit(250, endOfYear(2021)));
    }

    private static class EcLimit {
        private final int bits;
        private final Date date;

        EcLimit(int bits, Calendar date) {
            this.bits = bits;
            this.date = date.getTime();
        }

        public int getBits() {
            return bits;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * The algorithm argument is only used in the exception message for an unsupported key type;
     * the key's class decides which table is used.
     */
    public static Date getExpiryDate(String algorithm, PublicKey key) throws UnsupportedAlgorithmException {
        if (key instanceof RSAPublicKey) {
            return rsaExpiryDate((RSAPublicKey) key);
        } else if (key instanceof DSAPublicKey) {
            return dsaExpiryDate((DSAPublicKey) key);
        } else if (key instanceof ECPublicKey) {
            return ecExpiryDate((ECPublicKey) key);
        } else {
            throw new UnsupportedAlgorithmException(algorithm);
        }
    }

    private static Date ecExpiryDate(ECPublicKey key) throws UnsupportedAlgorithmException {
        // The size taken is that of the order of the curve's base point, not the field size.
        int bits = key.getParams().getOrder().bitLength();
        Date result = null;

        for (EcLimit l : ecLimits) {
            if (bits < l.getBits()) {
                if (result == null) {
                    throw new UnsupportedAlgorithmException("ECC "+bits);
                } else {
                    return result;
                }
            }
            result = l.getDate();
        }

        return result;
    }

    private static Date dsaExpiryDate(DSAPublicKey key) throws UnsupportedAlgorithmException {
        // Odd bit lengths are rounded up to even before the lookup, so a 1023-bit p counts as
        // 1024; q is rounded the same way.
        int bits = key.getParams().getP().bitLength();
        if (bits % 2 != 0) {
            bits++;
        }
        int qbits = key.getParams().getQ().bitLength();
        if (qbits % 2 != 0) {
            qbits++;
        }
        Date result = null;

        for (DsaLimit l : dsaLimits) {
            // Either length falling short ends the walk, and the date of the last row met in full
            // is returned.
            if (bits < l.getBits() || qbits < l.getQBits()) {
                if (result == null) {
                    throw new UnsupportedAlgorithmException("DSA "+bits+"/"+qbits);
                } else {
                    return result;
                }
            }
            result = l.getDate();
        }

        // Reached only when the key meets every row, giving the last row's date.
        return result;
    }

    private static Date rsaExpiryDate(RSAPublicKey key) throws UnsupportedAlgorithmException {
        // Example: a 1500-bit modulus meets the 768, 1024 and 1280 rows, fails 1536, and gets the
        // 1280 row's date; 767 bits rounds to 768 and gets the first row; 766 bits or fewer
        // throws.
        int bits = key.getModulus().bitLength();
        if (bits % 2 != 0) {
            bits++;
        }
        Date result = null;

        for (RsaLimit l : rsaLimits) {
            if (bits < l.getBits()) {
                if (result == null) {
                    throw new UnsupportedAlgorithmException("RSA "+bits);
                } else {
                    return result;
                }
            }
            result = l.getDate();
        }

        return result;
    }

}
