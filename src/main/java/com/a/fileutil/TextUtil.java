/*
 * Static helpers for formatting, padding, comparing, hashing and decoding text, with null handled
 * case by case. Most methods stand alone, but several build on each other: dateStamp and timeStamp
 * assemble their digits from twoDigits and zeroPad, stringToHex feeds bytesToHex, decodeBytes
 * delegates to decodeBytesRange, and removeLineBreaks hands a fresh builder to
 * removeLineBreaksFrom. No mutable state is shared, so calls need no particular order.
 */
package com.a.fileutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text utility methods.
 */
public final class TextUtil {
	/** Hash of the empty string, used as the hash of <code>null</code> */
	public static final int EMPTY_HASH = "".hashCode();
	/**
	 * Divisor for formatKilobytes.
	 */
	private static final long KILOBYTE = 1024;

	/**
	 * The private constructor keeps the class a pure holder of static methods.
	 */
	private TextUtil() {
		// prevent instantiation
	}

	/**
	 * A null argument yields the same hash as the empty string, so null and "" land in the same
	 * hash bucket.
	 */
	public static int safeHash(final String string) {
		return string == null ? EMPTY_HASH : string.hashCode();
	}

	/**
	 * Enhances {@link String#valueOf(Object)} by handling some more cases in a
	 * redable way
	 *
	 * @param values
	 *            elements whose String representation gets appended to the
	 *            output
	 * @return an appended String representation of all values which gets build by
	 *         separating each input by single blank
	 */
	public static String toDisplayString(final Object... values) {
		// Nested Object arrays are rendered recursively with the same single-blank separation,
		// while primitive arrays show only "[...]". A Throwable starts on a new line after a
		// "THROWABLE:" marker, followed by its full stack trace.
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object object : values) {
			if (first) {
				first = false;
			} else {
				result.append(' ');
			}

			if (object == null) {
				result.append("null");
			} else if (object.getClass().isArray()) {
				if (object instanceof Object[]) {
					result.append(toDisplayString((Object[]) object));
				} else {
					result.append("[...]");
				}
			} else {
				if (object instanceof Throwable) {
					final Throwable t = (Throwable) object;
					result.append('\n').append("THROWABLE:");
					// The stack trace is printed into an in-memory writer. The writer is flushed
					// before its buffer is read, so no output is left behind in the PrintWriter.
					StringWriter temp = new StringWriter();
					PrintWriter printWriter = null;
					try {
						printWriter = new PrintWriter(temp);
						t.printStackTrace(printWriter);
						printWriter.flush();
					} finally {
						StreamUtils.closeAll(printWriter);
					}
					result.append(temp.getBuffer());
				} else {
					result.append(object);
				}
			}
		}
		return result.toString();
	}

	public static String dateStamp() {
		return dateStamp(new GregorianCalendar());
	}

	/**
	 * Produces YYMMDD from the calendar's fields. Calendar.MONTH is zero-based, so month index 2
	 * becomes "03", and a year of 1999 becomes "99" through twoDigits.
	 */
	public static String dateStamp(final Calendar calendar) {
		StringBuilder result = new StringBuilder(6);
		result.append(twoDigits(calendar.get(Calendar.YEAR)));
		result.append(twoDigits(calendar.get(Calendar.MONTH) + 1));
		result.append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
		return result.toString();
	}

	/**
	 * Uses the platform default charset, so the same string can give different hex on different
	 * systems.
	 */
	public static String stringToHex(final String source) {
		return bytesToHex(source.getBytes());
	}

	/**
	 * Each byte maps to exactly two uppercase hex characters, so the output is twice the input
	 * length and an empty array gives "".
	 */
	public static String bytesToHex(final byte[] inBytes) {
		// two hex characters per byte
		char[] hexChars = new char[inBytes.length * 2];
		int index = 0;
		for (int idx = 0; idx < inBytes.length; idx++) {
			// bit-masking with leading Zeros and right shift to get unsigned
			// byte
			int high = (inBytes[idx] & 0xF0) >> 4;
			// Masking the high nibble before the shift keeps sign extension out. Byte 0xAB (value
			// -85) gives high 10 and low 11, so it is written as "AB".
			int low = inBytes[idx] & 0x0F;
			hexChars[index++] = HEX_DIGITS[high];
			hexChars[index++] = HEX_DIGITS[low];
		}
		return new String(hexChars);
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Keeps only the last two digits and zero-pads single digits. For example, 2024 gives "24" and
	 * 7 gives "07".
	 */
	public static String twoDigits(final int value) {
		final int digits = value % 100;
		return digits > 9 ? String.valueOf(digits) : "0" + digits;
	}

	/**
	 * Splits "host:port" at the last colon, because .* is greedy and the port must be digits at
	 * the very end. For example, "a:b:80" gives {"a:b", "80"}. Without a match, the host stays
	 * unchanged and the port comes from the argument, or is "" when it is not positive.
	 */
	public static String[] splitHostPort(final String host, final int port) {
		final Pattern p = Pattern.compile("(.*):(\\d+)\\z");
		String host2 = host;
		String port2 = (0 < port) ? Integer.toString(port) : "";

		if (null != host) {
			final Matcher m = p.matcher(host);
			if (m.matches()) {
				host2 = m.group(1);
				port2 = m.group(2);
			}
		}
		return new String[] { host2, port2 };
	}

	/**
	 * null is treated as "", so nullSafeEquals(null, "") is true.
	 */
	public static boolean nullSafeEquals(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null) {
			o1 = "";
		}
		if (o2 == null) {
			o2 = "";
		}
		return o1.equals(o2);
	}

	/**
	 * A string that already starts with an uppercase letter is returned as the same instance.
	 */
	public static String capitalize(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		if (Character.isUpperCase(str.charAt(0))) {
			return str;
		}
		final char[] chars = str.toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		return new String(chars);
	}

	/**
	 * A string of two or more characters that already starts lowercase is returned unchanged. A
	 * single-character string is always passed through toLowerCase.
	 */
	public static String uncapitalize(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		if (str.length() > 1 && Character.isLowerCase(str.charAt(0))) {
			return str;
		}
		final char[] chars = str.toCharArray();
		chars[0] = Character.toLowerCase(chars[0]);
		return new String(chars);
	}

	/**
	 * Yields HHmmssSSS, nine digits in all, with the milliseconds zero-padded to three.
	 */
	public static String timeStamp() {
		Calendar calendar = GregorianCalendar.getInstance();
		// hh mm ss SSS
		return TextUtil.twoDigits(calendar.get(Calendar.HOUR_OF_DAY))
				+ TextUtil.twoDigits(calendar.get(Calendar.MINUTE))
				+ TextUtil.twoDigits(calendar.get(Calendar.SECOND))
				+ TextUtil.zeroPad(calendar.get(Calendar.MILLISECOND), 3);
	}

	/**
	 * The absolute value is reduced modulo 10^digits, then zero-padded, then prefixed by '-' when
	 * the number is negative. For example, (7, 3) gives "007", (12345, 3) gives "345", and (-7, 3)
	 * gives "-007".
	 */
	public static String zeroPad(int number, int digits) {
		final BigInteger radix = BigInteger.TEN.pow(digits);
		String unsignedStringValue = BigInteger.valueOf(number).abs()
				.mod(radix).toString();
		int toFill = digits - unsignedStringValue.length();
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < toFill; i++) {
			builder.append('0');
		}
		builder.append(unsignedStringValue);
		if (number < 0) {
			builder.insert(0, '-');
		}
		return builder.toString();
	}

	public static boolean isBlank(final String s) {
		return (s == null) || (s.trim().isEmpty());
	}

	/**
	 * Returns "" when the string consists only of zeros. For example, "0070" gives "70" and "000"
	 * gives "".
	 */
	public static String stripLeadingZeros(String string) {
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != '0') {
				return string.substring(i);
			}
		}
		return "";
	}

	/**
	 * @param value
	 *            to check
	 * @return at least an empty string "" if the input is <code>null</code>,
	 *         otherwise the 'value'
	 */
	public static String nullToEmpty(final String value) {
		if (null == value) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * Pads the value on the left with the padding character up to minLength,
	 * or cuts it to minLength if it is longer.
	 *
	 * @return <code>null</code> if stringValue is <code>null</code>
	 */
	public static String padLeft(final String stringValue, final int minLength,
			final char padding) {
		if (stringValue == null) {
			return null;
		}
		// With padLeft("42", 5, '0'), toAdd is 3 and the result is "00042". When the value is
		// longer than minLength, toAdd is negative, so no padding is added and only the first
		// minLength characters are kept.
		final StringBuilder result = new StringBuilder(minLength);
		final int length = stringValue.length();
		final int toAdd = minLength - length;
		for (int i = 0; i < toAdd; i++) {
			result.append(padding);
		}
		if (length <= minLength) {
			result.append(stringValue);
		} else {
			result.append(stringValue.substring(0, minLength));
		}
		return result.toString();
	}

	/**
	 * @return defaultIfNull if stringValue is <code>null</code>, otherwise
	 *         stringValue
	 */
	public static String defaultIfNull(final String stringValue,
			final String defaultIfNull) {
		if (stringValue == null) {
			return defaultIfNull;
		}
		return stringValue;
	}

	/**
	 * Pads the value on the right with the padding character up to minLength,
	 * or cuts it to minLength if it is longer.
	 *
	 * @return <code>null</code> if stringValue is <code>null</code>
	 */
	public static String padRight(final String stringValue, final int minLength,
			final char padding) {
		if (stringValue == null) {
			return null;
		}
		// The value is appended before the padding, mirroring padLeft. For example, ("ab", 4, '.')
		// gives "ab..".
		final StringBuilder result = new StringBuilder(minLength);
		final int length = stringValue.length();
		final int toAdd = minLength - length;
		if (length <= minLength) {
			result.append(stringValue);
		} else {
			result.append(stringValue.substring(0, minLength));
		}
		for (int i = 0; i < toAdd; i++) {
			result.append(padding);
		}
		return result.toString();
	}

	public static String decodeBytes(final byte[] input, final String charset)
			throws CharacterCodingException {
		return decodeBytesRange(input, charset, 0, input.length);
	}

	/**
	 * Malformed or unmappable bytes are each replaced by "=" instead of failing the decode. An
	 * unknown charset name makes Charset.forName throw an unchecked exception.
	 */
	public static String decodeBytesRange(final byte[] input,
			final String charset, final int offset, final int byteCount)
			throws CharacterCodingException {
		final CharsetDecoder decoder = Charset.forName(charset).newDecoder();
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		decoder.onMalformedInput(CodingErrorAction.REPLACE);
		decoder.replaceWith("=");
		return decoder.decode(ByteBuffer.wrap(input, offset, byteCount))
				.toString();
	}

	/**
	 * Compares the String representations of both objects, so objects that
	 * are not Comparable can be compared too.
	 *
	 * @param obj1
	 * @param obj2
	 * @return 0 for two <code>null</code> values, -1 if only obj1 is
	 *         <code>null</code>, 1 if only obj2 is <code>null</code>,
	 *         otherwise the result of comparing their String representations
	 */
	public static int compareNullSafe(final Object obj1, final Object obj2) {
		if (obj1 == null) {
			if (obj2 == null) {
				return 0;
			} else {
				return -1;
			}
		} else {
			if (obj2 == null) {
				return 1;
			} else {
				// The comparison is lexical on toString, so Integer 10 sorts before 9, because
				// "10" is less than "9".
				final String s1 = obj1.toString();
				final String s2 = obj2.toString();
				return s1.compareTo(s2);
			}
		}
	}

	public static String removeLineBreaks(final String input) {
		if (input == null) {
			return null;
		}
		final StringBuilder result = new StringBuilder(input);
		return removeLineBreaksFrom(result);
	}

	/**
	 * Modifies the given builder in place. After a deletion the index is not advanced, because the
	 * next character has shifted into that slot; for example, "a\r\nb" becomes "ab".
	 */
	public static String removeLineBreaksFrom(final StringBuilder result) {
		int index = 0;
		int size = result.length();
		while (index < size) {
			final char chr = result.charAt(index);
			if ((chr == '\r') || (chr == '\n')) {
				result.deleteCharAt(index);
				size--;
			} else {
				index++;
			}
		}
		return result.toString();
	}

	/**
	 * A line is kept only if the pattern matches the whole line. Every kept line ends in '\n', so
	 * "\r\n" endings are normalised and the output ends with a newline whenever anything matched.
	 */
	public static String filterLines(final String lines, final Pattern pattern) {
		final StringBuilder result = new StringBuilder();
		try (final StringReader stringReader = new StringReader(lines)) {
			try (final BufferedReader reader = new BufferedReader(stringReader)) {
				for (String line = reader.readLine(); line != null; line = reader
						.readLine()) {
					if (pattern.matcher(line).matches()) {
						result.append(line).append('\n');
					}
				}
			}
		} catch (IOException impossible) {
			// disable checked exceptions for String methods
			throw new AssertionError(impossible);
		}
		return result.toString();
	}

	/**
	 * Both the length check and the distinct-character count use the trimmed string. For example,
	 * ("aab", 3, 2) is true: the length is 3 and there are two distinct characters.
	 */
	public static boolean hasVariety(final String string, final int minLength,
			final int minCount) {
		if (string == null) {
			return false;
		}
		if (string.trim().length() < minLength) {
			return false;
		}
		final Set<Character> distinct = new HashSet<>();
		for (char chr : string.trim().toCharArray()) {
			distinct.add(chr);
		}
		if (distinct.size() >= minCount) {
			return true;
		}
		return false;
	}

	/**
	 * Inserts a blank before each uppercase letter after the first character, so "fooBarBaz"
	 * becomes "foo Bar Baz". The text must be non-empty, because charAt(0) is read
	 * unconditionally.
	 */
	public static String splitCamelCase(final String text) {
		final StringBuilder builder = new StringBuilder();
		builder.append(text.charAt(0));
		for (int i = 1; i < text.length(); i++) {
			final char chr = text.charAt(i);
			if (Character.isUpperCase(chr)) {
				builder.append(' ');
			}
			builder.append(chr);
		}
		return builder.toString();
	}

	/**
	 * An empty collection gives "", and null elements are appended as "null".
	 */
	public static String join(final Collection<String> things,
			final String delimiter) {
		final StringBuilder result = new StringBuilder();
		boolean isFirst = true;
		for (final String thing : things) {
			if (isFirst) {
				isFirst = false;
			} else {
				result.append(delimiter);
			}
			result.append(thing);
		}
		return result.toString();
	}

	/**
	 * Makes the text a literal replacement for {@link String#replaceAll(String, String)}.
	 */
	public static String escape(final String text) {
		return Matcher.quoteReplacement(text);
	}

	/**
	 * The thresholds are strict, so exactly 1024 bytes stays in bytes and shows as "1.024 bytes"
	 * under German grouping. 1536 bytes gives 1.5, printed as "1,5 KiB". Up to three fraction
	 * digits are shown, rounded half up.
	 */
	public static String formatBytes(final long numberOfBytes) {
		double gibiBytes = Math.pow(2, 30);
		double mibiBytes = Math.pow(2, 20);
		double kibiBytes = Math.pow(2, 10);
		StringBuilder builder = new StringBuilder();
		final NumberFormat numberFormat = NumberFormat
				.getInstance(Locale.GERMAN);
		numberFormat.setMaximumFractionDigits(3);
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setGroupingUsed(true);
		numberFormat.setRoundingMode(RoundingMode.HALF_UP);

		if (numberOfBytes > gibiBytes) {
			builder.append(numberFormat.format(numberOfBytes / gibiBytes))
					.append(" GiB");
		} else if (numberOfBytes > mibiBytes) {
			builder.append(numberFormat.format(numberOfBytes / mibiBytes))
					.append(" MiB");
		} else if (numberOfBytes > kibiBytes) {
			builder.append(numberFormat.format(numberOfBytes / kibiBytes))
					.append(" KiB");
		} else {
			builder.append(numberFormat.format(numberOfBytes)).append(" bytes");
		}
		return builder.toString();
	}

	public static String formatKilobytes(long kilobytes) {
		// Integer division truncates toward zero, so 2047 gives "1 KB".
		return kilobytes / KILOBYTE + " KB";
	}
}
