package com.zalrorel.xml;

import com.a.fileutil.StreamUtils;
import com.a.fileutil.TextUtil;
import com.app.logging.LogWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Provides utility methods for reading XML.
 */
public final class XmlReader
{

	/** Space. **/
	private static final char SPACE = ' ';
	/** Quote char. **/
	private static final char QUOTE = '"';
	/** Slash char. **/
	private static final char SLASH = '/';
	/** Dash char. **/
	private static final char DASH = '-';
	/** Question char. **/
	private static final char QUESTION = '?';
	/** Bang(!). **/
	private static final char BANG = '!';
	/** Equal sign. **/
	private static final char EQUALS = '=';
	/** Less than char (<). */
	private static final char LT = '<';
	/** Greater than char (>). */
	private static final char GT = '>';
	/** CDATA start tag. */
	private static final String CDATA_START = "<![CDATA[";

	/** CDATA end tag. */
	private static final String CDATA_END = "]]";

	/** Xml header encoding indicator. **/
	private static final String ENCODING = "encoding";
	/** Xml header beginning. **/
	private static final String XML_DECL_START = "<?xml";
	/** Xml header end. **/
	private static final String XML_DECL_END = "?>";

	/** Comment opening tag. **/
	private static final String COMMENT_START = "<!--";
	/** Comment end tag. **/
	private static final String COMMENT_END = "--";

	/** Doctype element. **/
	private static final String DOCTYPE_START = "<!DOCTYPE";
	/** DTD element. **/
	private static final String ELEMENT_START = "<!ELEMENT";
	/** Doctype element with internal subset. **/
	private static final String DOCTYPE_END = "]>";

	private static final String UTF16LE = "UTF-16LE";
	private static final String UTF16BE = "UTF-16BE";
	private static final String UTF8 = "UTF-8";

	private static final char BRACKET_OPEN = '[';

	private XmlReader()
	{
	}

	/**
	 * Parses xml from the specified <code>File</code> and returns an instance of the class, extending {@link XmlNode}.
	 * <p>
	 * The file is read through {@link #parseStream}, so BOMs and encoding declarations are handled.
	 * <p>
	 * 
	 * @param factory a factory instance. For example use static enums: {@link NodeFactory#READ_ONLY} or {@link NodeFactory#WRITABLE}
	 *        parameter
	 * @param file source file, maybe inaccessible for reading or nonexistent, but not <code>null</code>.
	 * @return instance of the loaded root node of the parsed xml.
	 * @throws XmlException if the file is inaccessible or contains invalid xml data.
	 */
	public static <T extends XmlNode<T>> T parseFile(final NodeFactory<T> factory, final File file)
			throws XmlException
	{
		// The stream is closed in finally, also when parsing throws.
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(file);
			return parseStream(factory, stream);
		} catch (final FileNotFoundException e)
		{
			throw new XmlException(e);
		} finally
		{
			StreamUtils.closeAll(
					stream);
		}

	}

	/**
	 * Parses xml from an <code>InputStream</code> producing an object of the specified <code>factory</code>'s node type.
	 * <p>
	 * This method expects the input stream to be in certain encoding. A default encoding (UTF-8) is set by the method if none is specified in
	 * the stream itself. If the input stream is corrupted and especially, if the readable encoding is different the final result can be
	 * unpredictable.
	 * <p>
	 * A BOM will be handled before parsing.
	 * <p>
	 * 
	 * @param factory a factory instance. For example use static enums {@link NodeFactory#READ_ONLY} or {@link NodeFactory#WRITABLE} parameter.
	 * @param stream a source with xml information
	 * @return a single instance of the result of the parsed xml
	 * @throws XmlException if reading from the stream fails or the stream contains invalid xml content.
	 */
	public static <T extends XmlNode<T>> T parseStream(final NodeFactory<T> factory,
			final InputStream stream)
					throws XmlException
	{

		final byte[] buffer;

		try
		{
			buffer = StreamUtils.readAllBytes(stream);
		} catch (final IOException e1)
		{
			throw new XmlException("Cannot read input stream");
		}

		String encoding;
		// Inputs shorter than four bytes fail here with XmlException.
		encoding = detectEncoding(buffer);

		final String input;

		try
		{
			input = new String(buffer, encoding);
		} catch (final UnsupportedEncodingException e)
		{
			LogWriter.write("Cannot read input stream with encoding:", encoding);
			throw new XmlException(e);
		} catch (final Exception e)
		{
			LogWriter.write("Cannot read input. Unexpexted error:", e.getMessage());
			throw new XmlException(e);
		}

		// Any parse failure, XmlException included, is logged and rethrown wrapped in a new
		// XmlException.
		try
		{
			return parseString(factory, input);
		} catch (final Exception e)
		{
			LogWriter.write("Cannot read input. Bad xml file:", e.getMessage());
			throw new XmlException(e);
		}

	}

	/**
	 * Builds the tree under a throwaway root from factory.createInstance(). Returns that root's
	 * first child, detached from it, so only the first top-level element is returned. Null or
	 * empty input gives null.
	 */
	public static <T extends XmlNode<T>> T parseString(final NodeFactory<T> factory,
			final String input)
					throws XmlException
	{
		if (input == null || input.length() == 0) { return null; }

		final T result = factory.createInstance();
		T current = result;
		// Starting at -1 makes the first '<' search begin at index 0. Because endElement starts at
		// 0, text is taken from index 1, so the first character of input never becomes text.
		int startElement = -1;
		int endElement = 0;
		int strLen = input.length();
		char nextChar;
		char currChar;

		while (startElement < strLen)
		{
			int startCurrElement = indexOfChar(input, LT, startElement + 1);

			// Non-blank text between the previous '>' and the next '<' goes to the current
			// element. A later run replaces an earlier one, so with mixed content only the last
			// run survives.
			if (endElement + 1 < startCurrElement)
			{
				final String text = input.substring(endElement + 1, startCurrElement);
				if (!TextUtil.isBlank(text))
				{
					current.text = normalizeEncoding(text);
				}
			}

			endElement = input.indexOf(GT, startCurrElement + 1);
			if (startCurrElement == -1)
			{// end of the document
				break;
			} else if (endElement == -1) { throw new XmlException("Not a valid xml! Enclosing tags bad!"); }

			nextChar = input.charAt(startCurrElement + 1);

			// XML declaration, processing instruction - simply skip
			if (nextChar == QUESTION)
			{
				startElement = endElement;
				continue;
			} else if (nextChar == DASH)
			{
				// comment
				startElement = endElement;
				continue;
			}

			if (nextChar == BANG)
			{
				final int startFragment = endElement;
				if (input.startsWith(CDATA_START, startCurrElement))
				{
					// Worked example: "<![CDATA[ab]]>" at index 0 has "]]" at 11 and '>' at 13,
					// giving substring(9, 11) = "ab". CDATA text is stored verbatim, without
					// normalizeEncoding, and replaces any earlier text.
					endElement = input.indexOf(CDATA_END, startCurrElement);
					if (endElement != -1)
					{
						endElement = input.indexOf(GT, endElement + 1);

					}

					if (endElement != -1)
					{
						// Cdata is between cdata start and cdata end
						// Ignore empty cdata
						if (startCurrElement + CDATA_START.length() < (endElement - CDATA_END.length()))
						{
							current.text = input.substring(startCurrElement
									+ CDATA_START
											.length(),
									endElement - CDATA_END.length());
						}

						startElement = endElement;
						continue;
					}

				} else if (input.startsWith(COMMENT_START, startCurrElement))
				{
					// Comment found - look for the '--' ending
					endElement = input.indexOf(COMMENT_END, startCurrElement + COMMENT_START.length());
					if (endElement == -1)
					{
						throw new XmlException("Missing comment ending!:"
								+ input.substring(startCurrElement, startFragment));
					}
					endElement += 2; // Skip comment end
					startElement = endElement;

					continue;
				} else if (input.startsWith(DOCTYPE_START, startCurrElement))
				{
					// The DOCTYPE is skipped up to "]>" only when its internal subset opens with
					// an ELEMENT declaration. Otherwise its first '>' ends it.
					if (hasInternalDtd(input, startCurrElement, endElement - startCurrElement))
					{
						endElement = input.indexOf(DOCTYPE_END, endElement);
					}

					startElement = endElement;
					if (startElement == -1)
					{
						throw new XmlException("Unable to find DOCTYPE tag block ending!!:"
								+ input.substring(startCurrElement, startFragment));

					}
					continue;
				} else
				{
					throw new XmlException("Unknown operator in:"
							+ input.substring(startCurrElement, startFragment));
				}

			}

			// A '/' right before '>' marks an empty-element tag. The child is added but current
			// stays, so no closing tag is expected for it.
			currChar = input.charAt(endElement - 1);
			if (currChar == SLASH)
			{
				parseTag(current, input.substring(startCurrElement + 1, endElement - 1).trim());
				startElement = endElement;
				continue;
			}

			if (nextChar == SLASH)
			{
				// A closing tag steps back to the parent.
				current = current.getParent();
				startElement = endElement;
			} else
			{
				current = parseTag(current, input.substring(startCurrElement + 1, endElement).trim());
				startElement = endElement;
			}

		}

		// Every opened element must have been closed, which brings current back to the throwaway
		// root.
		if (result != current) { throw new XmlException("Tags not opened and closed right!"); }

		final T generatedDocument = result.getChildAt(0);
		generatedDocument.setParent(null);

		return generatedDocument;
	}

	/**
	 * Splits tag text (without '<' and '>') into a name and double-quoted attributes, then adds
	 * the element as a child of current and returns it. Worked example for "item  id="3"": '=' is
	 * at 8 and the backward scan stops at the space at 5, so the name is "item". The attribute
	 * loop then reads the name "id" from 6..8 and the value "3" from 10..11.
	 */
	private static <T extends XmlNode<T>> T parseTag(final T current, final String tag)
			throws XmlException
	{
		final int length = tag.length();
		int startValue;

		int firstSpace = 0;
		while ((firstSpace < length) && !Character.isWhitespace(tag.charAt(firstSpace)))
		{
			firstSpace++;
		}
		String tagName;
		if (firstSpace == length)
		{
			// Simple tag - e.g. like "data"
			startValue = length;
			tagName = tag.substring(0, startValue);
			// length + 1 makes the attribute loop below skip.
			startValue = startValue + 1;
		} else
		{
			final int equalsIndex = tag.indexOf(EQUALS, firstSpace);
			if (equalsIndex == -1) // Simple tag with name, e.g. "data something"
			{
				startValue = length;
				tagName = tag.substring(0, startValue).trim();
				startValue = startValue + 1;
			} else // Attribute
			{
				int nameEnd = equalsIndex - 1;
				while (Character.isWhitespace(tag.charAt(nameEnd)))
				{
					nameEnd--;
				}

				nameEnd--;
				while (!Character.isWhitespace(tag.charAt(nameEnd)))
				{
					nameEnd--;
				}
				startValue = nameEnd;
				tagName = tag.substring(0, startValue).trim();
				startValue = startValue + 1;
			}
		}

		final T newElement = current.addNewChild(tagName);
		while (startValue < length)
		{
			final int quote = tag.indexOf(QUOTE, startValue);
			if (quote == -1)
			{
				break;
			}
			int begin = quote;
			while (tag.charAt(begin) != EQUALS)
			{
				begin--;
			}
			final String attribName = tag.substring(startValue, begin).trim();
			begin = quote + 1;
			final int end = tag.indexOf(QUOTE, begin);
			if (end == -1) { throw new XmlException("Cannot read attribs for line:" + tag); }

			final String value = tag.substring(begin, end);
			startValue = end + 1;
			// Only values pass through normalizeEncoding; names are stored as written.
			newElement.addAttribute(attribName, normalizeEncoding(value));
		}

		if (newElement.getAttributeCount() == 0)
		{
			// No values - release the empty attribute list
			newElement.attributes = null;
		}
		return newElement;

	}

	/**
	 * Detects and returns the encoding used in the provided by given XML bytebuffer.
	 * <p>
	 * Detection of the encoding is done by the following rules:
	 * <ul>
	 * <li>Inspecting the starting bytes of the buffer for existents of a BOM.
	 * <li>Look for encoding attribute inside the XML's heading (that's where the encoding attribute of the XML document resides).
	 * <li>If nothing is found, UTF-8 is returned.
	 * </ul>
	 * <p>
	 * 
	 * The encoding of the given input stream will not be altered, by this method.
	 * <p>
	 * 
	 * @param data buffer to detect encoding in
	 * @return the detected encoding
	 * @throws XmlException when the buffer is shorter than four bytes
	 */
	private static String detectEncoding(final byte[] data)
			throws XmlException
	{
		// A declared encoding wins over the BOM. The BOM, or UTF-8 without one, is used only to
		// decode the header while looking for the declaration, and as the fallback.
		String encoding = detectBom(data);

		if (encoding == null)
		{
			encoding = UTF8;
		}

		// Detect encoding, if declared
		int length = data.length;
		// Only the first 1024 bytes are searched for the declaration.
		if (length > 1024)
		{
			length = 1024;
		}

		final String str;

		try
		{
			str = new String(data, 0, length, encoding);
		} catch (final UnsupportedEncodingException e1)
		{
			LogWriter.write("Cannot read encoding", e1);
			return encoding; // Return BOM encoding
		}

		final int xmlDeclStart = str.indexOf(XML_DECL_START);
		final int xmlDeclEnd = str.indexOf(XML_DECL_END);
		if ((xmlDeclStart == -1) || (xmlDeclEnd == -1)) { return encoding; }

		final String declr = str.substring(xmlDeclStart, xmlDeclEnd);
		// Look for the encoding attribute
		final String encodStr = extractEncoding(declr);

		if (encodStr != null) { return encodStr; }

		LogWriter.write("No encoding line present. Continuing decoding assuming", encoding);

		return encoding;

	}

	/**
	 * Detects whether the given data starts with a BOM and returns the encoding of the BOM or null.
	 * 
	 * @param data buffer to read trying to detect a BOM
	 * @return the Encoding if a BOM is detected or null otherwise
	 * @throws XmlException when the buffer is shorter than four bytes
	 */
	private static String detectBom(final byte[] data)
			throws XmlException
	{

		// Four bytes are needed to tell a UTF-16LE mark from the UTF-32LE mark FF FE 00 00.
		if (data.length < 4) { throw new XmlException("Unable to read encoding. Too short datas."); }

		int first = data[0];
		int second = data[1];
		int third = data[2];
		// Java bytes are signed, so 0xFF is stored as -1
		if (first == -17 && second == -69 && third == -65)
		{
			return UTF8;
		} else if (first == -1 && second == -2)
		{
			third = data[2];
			final int fourth = data[3];
			// FF FE followed by two zero bytes is the UTF-32LE BOM rather than UTF-16LE. In that
			// case null is returned and detection falls back to UTF-8.
			if (third != 0 || fourth != 0) { return UTF16LE; }
		} else if (first == -2 && second == -1)
		{
			third = data[2];
			final int fourth = data[3];
			if (third != 0 || fourth != 0) { return UTF16BE; }
		}
		return null;
	}

	/**
	 * Extracts the encoding value from the given XML heading enclosure.
	 * 
	 * @param str given XML heading
	 * @return extracted encoding or null
	 */
	private static String extractEncoding(final String str)
	{
		// Takes the text between the first two double quotes after "encoding". For example, <?xml
		// version="1.0" encoding="UTF-8" yields UTF-8.
		final int encodingIndex = str.indexOf(ENCODING);
		if (encodingIndex == -1) { return null; }

		// Look for starting quote (")
		final int firstEncodingQuote = str.indexOf(QUOTE, encodingIndex);
		// Nothing is found OR
		// the quote is the last char
		if ((firstEncodingQuote == -1) || ((firstEncodingQuote + 1) == str.length())) { return null; }
		final int secondEncodingQuote = str.indexOf(QUOTE, firstEncodingQuote + 1);
		if (secondEncodingQuote == -1) { return null; }

		return str.substring(firstEncodingQuote + 1, secondEncodingQuote);
	}

	private static String normalizeEncoding(final String rawValue)
	{
		return EncodingNormalizer.normalize(rawValue);
	}

	/**
	 * Scans only the DOCTYPE text up to its first '>', whose length is given by len. Returns true
	 * only when the first non-whitespace after some '[' is "<!ELEMENT". For example, <!DOCTYPE a
	 * [<!ELEMENT a (#PCDATA)>]> qualifies, while a subset opening with another declaration does
	 * not.
	 */
	private static boolean hasInternalDtd(final String data, int start, final int len)
	{
		final int end = start + len;

		// Note that the 'start' char is the opening bracket '<' of the DOCTYPE tag.
		while (start < end)
		{
			start = data.indexOf(BRACKET_OPEN, start);

			if (start == -1) { return false; }

			start++;

			// Skip whitespace
			while ((start < end) && Character.isWhitespace(data.charAt(start)))
			{
				start++;
			}

			if (start == end) { return false; }

			// Check for an ELEMENT declaration.
			if (data.startsWith(ELEMENT_START, start)) { return true; }
		}
		return false;
	}

	private static int indexOfChar(final String inputString, final char c, final int begin)
	{
		return inputString.indexOf(c, begin);
	}

}
