/*
 * Maps digest-algorithm OIDs to fixed dates through a static table filled once when the class
 * loads. getAlgorithmDate looks an OID up and throws UnsupportedAlgorithmException for any OID
 * that is not in the table. The private constructor keeps the class from being instantiated.
 */
package com.zalrorel.download;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class AlgorithmDates
{
    private static final Map<String, Date> OID_DATES = new HashMap<>();
    static
    {
        // SHA-1
        OID_DATES.put("1.3.14.3.2.26", new GregorianCalendar(2008, Calendar.JUNE, 30).getTime());
        // The four OIDs below share this one Date instance. SHA-224, under the same base, gets its
        // own earlier date.
        String BASE = "2.16.840.1.101.3.4";
        Date date = new GregorianCalendar(2021, Calendar.DECEMBER, 31).getTime();
        // SHA-256
        OID_DATES.put(BASE + ".2." + 1, date);
        // SHA-384
        OID_DATES.put(BASE + ".2." + 2, date);
        // SHA-512
        OID_DATES.put(BASE + ".2." + 3, date);
        // SHA-512/256
        OID_DATES.put(BASE + ".2." + 6, date);
        // SHA-224
        OID_DATES.put(BASE + ".2." + 4, new GregorianCalendar(2015, Calendar.DECEMBER, 31).getTime());
        // RIPEMD-160
        OID_DATES.put("1.3.36.3.2.1", new GregorianCalendar(2010, Calendar.DECEMBER, 31).getTime());
    }

    private AlgorithmDates()
    {

    }

    public static Date getAlgorithmDate(String oid) throws UnsupportedAlgorithmException
    {
        Date result = OID_DATES.get(oid);

        if (result == null)
        {
            throw new UnsupportedAlgorithmException(oid);
        }
        return result;
    }
}
