package com.zalrorel.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to normalize XML encoding.
 *
 * <p><code>EncodingNormalizer</code> normalizes XML with verbose entity encoding, i.e. known entities such as
 * <tt>&amp;amp;</tt>, <tt>&amp;#38;</tt> and <tt>&amp;#x26;</tt> are decoded, and <tt>&amp;unknown;</tt> remains
 * unchanged.</p>
 */

public final class EncodingNormalizer
{

	/** Ampersand character */
	private static final char AMPERSAND = '&';

	/** Semicolon character */
	private static final char SEMICOLON = ';';

	/** Token for a decimal entity */
	private static final String HASH = "#";

	/** Token for a hexadecimal entity */
	private static final String HEX_PREFIX = "#x";

	/** Entity decoders, indexed by entity name or numeric prefix */
	private static final Map<String, XmlEscaper> ENTITIES;

	//
	//	Statics
	//
	static {

		Map<String, XmlEscaper> entities = new HashMap<String, XmlEscaper>();

		for (XmlEntity entity : XmlEntity.values()) {
			entities.put(entity.getName(), XmlEscaper.textEscaper());
		}

		entities.put(HASH, XmlEscaper.decimalEscaper());
		// Bare prefixes map to the numeric escapers; decodeEntity also falls back to them for
		// names such as #38 or #x26.
		entities.put(HEX_PREFIX, XmlEscaper.hexEscaper());

		// Read-only after class initialization, so every caller shares one lookup table.
		ENTITIES = Collections.unmodifiableMap(entities);

	}

	//
	//	Ctors
	//
	private EncodingNormalizer()
	{
	}

	//
	//	Public methods
	//

	/**
	 * Removes entities from strings.
	 *
	 * @param text string to remove entities
	 * @return text with decoded entities
	 */

	public static String normalize(String text)
	{

		StringBuilder buffer = new StringBuilder();

		// A null text throws NullPointerException here.
		int length = text.length();

		// Start of the text not yet copied to the buffer
		int start = 0;

		for (int i = 0; i < length; i++) {

			// Look for an entity
			if (text.charAt(i) == AMPERSAND) {

				int j;

				// Look for the entity terminator
				for (j = i + 1; (j < length) && (text.charAt(j) != SEMICOLON); j++);

				// Without a semicolon j equals length, so the rest of the text is kept verbatim.
				if ((j != length)) {

					// Found an entity, look up
					char[] token = decodeEntity(text.substring(i + 1, j));

					// Entity found
					if (token != null) {

						// Append text so far
						buffer.append(text.substring(start, i));

						// Append the entity text
						buffer.append(token);

						// Skip past the entity
						start = j + 1;

						// Resume scanning after the decoded entity; after an unknown span the
						// scan goes on at the next character, so a later entity is still found
						i = j;

					}

				}

			}

		}

		// No unescaped char: do not throw away memory for a copy
		if (start == 0) {
			// Covers empty text and text with no decoded entity, returning the same instance.
			return text;
		}

		if (start < length) {
			buffer.append(text.substring(start));
		}

		return buffer.toString();

	}

	//
	//	Aux methods
	//
	private static char[] decodeEntity(String name)
	{
		XmlEscaper escaper = ENTITIES.get(name);

		if (escaper == null) {

			// The hex prefix is tested first because every #x name also starts with #; only a
			// lowercase x matches here.
			if (name.startsWith(HEX_PREFIX)) {
				escaper = ENTITIES.get(HEX_PREFIX);
			}
			else if (name.startsWith(HASH)) {
				escaper = ENTITIES.get(HASH);
			}

		}

		return (escaper != null) ? escaper.unescape(name) : null;

	}

}
