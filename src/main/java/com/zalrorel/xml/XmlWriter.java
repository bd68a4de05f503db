package com.zalrorel.xml;

import com.a.fileutil.StreamUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Defines utility methods for generating xml file from various elements.
 */
public final class XmlWriter
{

	/**
	 * UTF-8 byte order mark EF BB BF, written as signed Java bytes.
	 */
	private static final byte[] UTF8_BOM =
	{ -17, -69, -65 };

	private XmlWriter()
	{
	}

	/**
	 * Creates the xml file, writes the XML header and the generated XML into it, and flushes the stream.
	 */
	public static <T extends XmlNode<T>> void writeFile(final File outXmlFile, final T element,
			final String encoding,
			final boolean includeText, final boolean includeAttributes, final boolean escapeData,
			final boolean includeOtherInformation)
					throws XmlException
	{
		// The file stream is closed in finally, also when writing fails.
		FileOutputStream stream = null;

		try
		{
			stream = new FileOutputStream(outXmlFile);
			writeStream(stream, element, encoding,
					includeText, includeAttributes, escapeData, includeOtherInformation);
		} catch (final Exception e)
		{
			throw new XmlException(e);
		} finally
		{
			StreamUtils.closeAll(
					stream);
		}
	}

	/**
	 * Writes the BOM (for UTF-8 only), the XML header and the generated XML into the stream, all in
	 * the given encoding, and flushes the stream.
	 */
	public static <T extends XmlNode<T>> void writeStream(final OutputStream stream, final T element,
			final String encoding,
			final boolean includeText, final boolean includeAttributes, final boolean escapeData,
			final boolean includeOtherInformation)
					throws XmlException
	{
		// A null encoding means UTF-8 for both the declaration and the body bytes. The stream is
		// flushed but never closed, so the caller keeps ownership.
		String localEncoding;
		if (encoding == null)
		{
			localEncoding = "UTF-8";
		} else
		{
			localEncoding = encoding;
		}

		final String xmlDeclaration = xmlDeclaration(localEncoding);

		try
		{
			// The UTF-8 BOM goes only before UTF-8 text. Header and body are encoded in one call,
			// so an encoder that writes its own mark (UTF-16) writes it once, at the start.
			if (Charset.forName(localEncoding).equals(StandardCharsets.UTF_8))
			{
				stream.write(UTF8_BOM);
			}
			stream.write((xmlDeclaration + "\n" + element.toXml(includeText, includeAttributes, escapeData,
					includeOtherInformation, false)).getBytes(localEncoding));
			stream.flush();
		} catch (final Exception e)
		{
			throw new XmlException(e);
		}
	}

	/**
	 * Creates an xml declaration header "&lt;?xml version="1.0" encoding="%s"?&gt;".
	 * 
	 * @param encoding to be used as encoding value inside the heading
	 * @return a valid xml header
	 */
	private static String xmlDeclaration(final String encoding)
	{
		final StringBuilder strBld = new StringBuilder();
		strBld.append("<?xml version=\"1.0\" encoding=\"");
		strBld.append(encoding);
		strBld.append("\"?>");
		return strBld.toString();
	}
}
