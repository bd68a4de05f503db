package com.a.fileutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * IdGenerator — generate identifiers in various formats.
 *
 * <p><b>Key operations:</b></p>
 * <ul>
 *   <li>{@link #generateTimestampId()} — timestamp + random suffix</li>
 *   <li>{@link #generateDatedId()} — formatted date + uppercase UUID</li>
 *   <li>{@link #generateUuid()} — uppercase random UUID</li>
 *   <li>{@link #generateZeroPaddedId(int)} — fixed-length ID with leading zeros</li>
 *   <li>{@link #generateRandomString(int)} — alphanumeric random string</li>
 * </ul>
 *
 * @see java.util.UUID
 * @see java.text.SimpleDateFormat
 */
public final class IdGenerator {

    // ── Base-36 character set ──────────────────────────────────────────────

    /** 36-character set: 0–9 and A–Z (uppercase). */
    private static final char[] BASE36_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private IdGenerator() {}

    // ── Public utilities ───────────────────────────────────────────────────

    /**
     * Returns the current time in milliseconds followed by a random number
     * below 10^10 taken from {@link RandomUtils#nextDouble()}.
     */
    public static String generateTimestampId() {
        return String.valueOf(System.currentTimeMillis()) + (long) (10_000_000_000.0 * RandomUtils.nextDouble());
    }

    /**
     * Returns the formatted current date followed by an uppercase random UUID.
     */
    public static String generateDatedId() {
        return new SimpleDateFormat("", Locale.US).format(new Date()) + UUID.randomUUID().toString()
                .toUpperCase();
    }

    /**
     * Returns a random UUID string in upper case.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Creates an ID of the given length from the current time in milliseconds
     * followed by a random number below 10^7.
     *
     * <p>The rightmost characters of that number are kept; remaining positions on
     * the left are filled with '0'.</p>
     */
    public static String generateZeroPaddedId(int length) {
        String timestampId = String.valueOf(System.currentTimeMillis()) + (long) (10_000_000.0 * RandomUtils
                .nextDouble());
        char[] id = new char[length];
        int tsLen = timestampId.length();
        int i = 1;
        while (i <= tsLen && i <= length) {
            id[length - i] = timestampId.charAt(tsLen - i);
            i++;
        }
        // number of positions left on the left side
        i = length - i + 1;
        for (int j = 0; j < i; j++)
            id[j] = '0';
        return new String(id);
    }

    /**
     * Creates a random string of the given length from the characters 0–9 and A–Z.
     */
    public static String generateRandomString(int length) {
        char[] id = new char[length];
        for (int i = 0; i < length; i++) {
            id[i] = BASE36_DIGITS[RandomUtils.nextInt(BASE36_DIGITS.length)];
        }
        return new String(id);
    }
}
