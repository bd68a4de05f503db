/*
 * Holds the five predefined XML entities, each paired with its character code and name. A static
 * initializer builds two unmodifiable lookup maps from values(): code to "&name;" for
 * referenceFor, and name to chars for charsFor.
 */
package com.zalrorel.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum XmlEntity
{
	XML_ENC_AMP(0x26, "amp"),
	XML_ENC_LT(0x3C, "lt"),
	XML_ENC_GT(0x3E, "gt"),
	XML_ENC_APOS(0x27, "apos"),
	XML_ENC_QUOT(0x22, "quot");

	private final int code;
	private final String label;

	public static final int LAST_INDEX = 4;

	/**
	 * This matches constant names such as XML_ENC_AMP, not labels such as "amp"; any other string
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	public static XmlEntity parse(final String encoded)
	{
		return Enum.valueOf(XmlEntity.class, encoded);
	}

	XmlEntity(final int code, final String label)
	{
		this.code = code;
		this.label = label;
	}

	public int getCode()
	{
		return this.code;
	}

	public String getName()
	{
		return this.label;
	}

	private static final Map<String, char[]> CHARS_BY_NAME;
	private static final Map<Integer, String> REFERENCES_BY_CODE;

	/**
	 * Enum constants are created before this block runs, so values() is already complete when the
	 * maps are built.
	 */
	static
	{
		final Map<String, char[]> charsByName = new HashMap<>();

		for (final XmlEntity entity : XmlEntity.values())
		{
			charsByName.put(entity.getName(), Character.toChars(entity.getCode()));
		}
		CHARS_BY_NAME = Collections.unmodifiableMap(charsByName);

		final Map<Integer, String> referenceByCode = new HashMap<>();

		for (final XmlEntity entity : XmlEntity.values())
		{
			referenceByCode.put(entity.getCode(), "&" + entity.getName() + ";");
		}
		REFERENCES_BY_CODE = Collections.unmodifiableMap(referenceByCode);
	}

	/**
	 * For example, '<' gives "&lt;". Any other character gives null.
	 */
	public static String referenceFor(final int character)
	{
		return REFERENCES_BY_CODE.get(character);
	}

	/**
	 * For example, "lt" gives {'<'}. A name that is not listed, or a full reference such as
	 * "&lt;", gives null.
	 */
	public static char[] charsFor(final String entity)
	{
		return CHARS_BY_NAME.get(entity);
	}
}
