package com.zalrorel.xml;

import com.app.logging.LogWriter;
import com.util.pair.Pair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public final class XmlUtils
{
	private XmlUtils()
	{
	}

	/**
	 * Each is* check is true only when the attribute exists and equals "true" ignoring case. A
	 * missing attribute means false.
	 */
	public static boolean isSelectable(final XmlNode<?> xmlNode)
	{
		final String selectable = xmlNode.getAttributeValue("selectable");
		return selectable != null && selectable.equalsIgnoreCase("true");
	}

	public static boolean isDisplayable(final XmlNode<?> element)
	{
		final String displayable = element.getAttributeValue("displayable");
		return displayable != null && displayable.equalsIgnoreCase("true");
	}

	public static boolean isDefaultable(final XmlNode<?> xmlNode)
	{
		final String defaultable = xmlNode.getAttributeValue("defaultable");
		return defaultable != null && defaultable.equalsIgnoreCase("true");
	}

	public static boolean isSpecifiable(final XmlNode<?> xmlNode)
	{
		final String specifiable = xmlNode.getAttributeValue("specifiable");
		return specifiable != null && specifiable.equalsIgnoreCase("true");
	}

	public static boolean isIgnored(final XmlNode<?> xmlNode)
	{
		final String ignore = xmlNode.getAttributeValue("ignore");
		return ignore != null && ignore.equalsIgnoreCase("true");
	}

	/**
	 * Resolves a path (its last character is dropped) against the given element.
	 * 
	 * @param element root element to look the path up in
	 * @param pathStr path whose last character is not part of the path
	 * @return the "anchor" attribute of the referred node, else its "value" attribute, else the path itself
	 */
	public static String resolveValue(final WritableXmlElement element, final String pathStr)
	{
		// pathStr must be non-empty, since substring cuts its last character. For example, "A/B/"
		// resolves the path "A/B". Never returns null, because the path itself is the last
		// fallback.
		final String path = pathStr.substring(0, pathStr.length() - 1);

		final WritableXmlElement referredNode = findByPath(element, path);

		if (referredNode == null)
		{
			return path;
		} else
		{
			String referenceObj = referredNode.getAttributeValue("anchor");
			if (referenceObj == null)
			{
				referenceObj = referredNode.getAttributeValue("value");
			}
			if (referenceObj == null)
			{
				referenceObj = path;
			}
			return referenceObj;
		}
	}

	private static WritableXmlElement findByPath(final WritableXmlElement root, final String path)
	{
		// String.split drops trailing empty segments, and a leading '/' yields an empty first
		// segment.
		return root.getByPath(path.split("/"));
	}

	/**
	 * Constructs a path of nodes by joining each element within the array starting at the given index.
	 * <p>
	 * It reconstructs a part of a path that was previously split into an array of strings using the character '/' as a separator
	 * between each added element to the path.
	 * <p>
	 * This is useful when we need to isolate a part of the path, that was previously split (using the {@link #splitPath(String)} method).
	 * <p>
	 * Example: <code> Input: stringArray => {"A","B","C","D","E"}; fromIndex => 1; Output: =>
	 * "B/C/D/E"</code>
	 * 
	 * @param path in string representation, which will be modified using the given index value
	 * @param fromIndex element from the path, that will be used as the starting point for joining the string array
	 * @return a new string value that holds the joined path of strings starting with the given index.
	 * @see #splitPath(String)
	 */
	public static String joinPath(final String[] path, int fromIndex)
	{
		// fromIndex must be a valid index into path. When fromIndex is path.length - 1, the last
		// element alone is returned.
		final StringBuilder joinedPathBuffer = new StringBuilder(path[fromIndex]);

		for (int i = ++fromIndex, n = path.length; i < n; i++)
		{
			joinedPathBuffer.append('/');
			joinedPathBuffer.append(path[i]);
		}

		return joinedPathBuffer.toString();
	}

	/**
	 * Keeps empty segments between consecutive slashes but adds none for a trailing slash: "A//B/"
	 * gives {"A", "", "B"}. An empty path gives an empty array.
	 */
	public static String[] splitPath(final String path)
	{
		final char[] pathChars = path.toCharArray();
		int lastPos = 0, i;
		final List<String> segments = new ArrayList<String>();

		for (i = 0; i < pathChars.length; i++)
		{
			if (pathChars[i] == '/')
			{
				segments.add(path.substring(lastPos, i));

				lastPos = i + 1;
			}
		}

		if (lastPos < pathChars.length)
		{
			segments.add(path.substring(lastPos, pathChars.length));
		}

		return segments.toArray(new String[segments.size()]);
	}

	/**
	 * splitter is a regular expression, so characters such as '.' or '|' must be escaped.
	 */
	public static String[] splitBy(final String str, final String splitter)
	{
		return str.split(splitter);
	}

	public static CharSequence escapeXml(final String xml)
	{
		if (xml == null) { return null; }

		return escapeAll(xml);
	}

	/**
	 * Replacements are first collected by start index, then applied from the highest index down.
	 * That way each replacement leaves the indices still to be processed unchanged. The original
	 * string is returned when nothing needs encoding.
	 */
	private static CharSequence escapeAll(final String orig)
	{
		final TreeMap<Integer, String> encodedValues = new TreeMap<Integer, String>();
		// Get all chars that need to be encoded.
		for (int i = 0, n = orig.length(); i < n; i += Character.charCount(orig.codePointAt(i)))
		{
			final int c = orig.codePointAt(i);
			// For example, U+4E2D becomes "&#20013;". A supplementary character is one code point
			// and becomes a single reference.
			if (c > 0x600)
			{
				// Code points above 0x600 are written as numeric character references
				encodedValues.put(i, "&#" + Integer.toString(c) + ";");
			} else if (c == '&')
			{
				if (needsEscape(orig, i))
				{
					encodedValues.put(i, XmlEntity.referenceFor(c));
				}
			} else
			{
				final String ref = XmlEntity.referenceFor(c);
				if (ref != null)
				{
					encodedValues.put(i, ref);
				}
			}
		}

		if (encodedValues.isEmpty())
		{
			return orig;
		}
		else
		{
			// Do the actual encoding
			final StringBuilder encoded = new StringBuilder(orig);
			for (final Map.Entry<Integer, String> entry : encodedValues.descendingMap().entrySet())
			{
				final int index = entry.getKey();
				encoded.replace(index, index + Character.charCount(orig.codePointAt(index)), entry.getValue());
			}
			return encoded.toString();
		}
	}

	/**
	 * An '&' is left as is only when a ';' lies within the next four characters and XmlEscaper's
	 * escape() returns non-null for the text between. Otherwise the '&' is escaped.
	 */
	private static boolean needsEscape(final String orig, final int index)
	{
		// Look ahead to see if there is an enclosing ';' of an entity
		final int min = orig.length() < index + 5 ? orig.length() : index + 5;
		int j;
		for (j = index + 1; j < min; j++)
		{
			if (orig.charAt(j) == ';')
			{
				break;
			}
		}

		if (j != min)
		{
			// Acquire the possible used entity
			final String entity = orig.substring(index + 1, j);
			if (XmlEscaper.textEscaper().unescape(entity) != null)
			{
				// Found enclosing ; and an entity that it encloses
				return false;
			}
		}

		return true;
	}

	/**
	 * Null, empty or "Not Found" leaves destination untouched and returns "Not Found". A value
	 * starting with "##" clears the text instead of being stored.
	 */
	public static String applyValue(final WritableXmlElement destination, final String value)
	{
		if (value == null || value.isEmpty() || value.equals("Not Found"))
		{
			return "Not Found";
		}

		if (value.startsWith("##"))
		{
			destination.clearValue();
		} else
		{
			destination.setText(value);
		}
		return value;
	}

	/**
	 * Breadth-first copy into a new WritableXmlElement tree, carrying names, text and a copy() of each
	 * attribute list. The source tree is not changed.
	 */
	public static <T extends XmlNode<T>> WritableXmlElement toWritable(final T elementTree)
	{
		if (elementTree == null)
		{
			return null;
		}

		final WritableXmlElement root = new WritableXmlElement();
		root.setName(elementTree.getName());

		final Queue<Pair<WritableXmlElement, T>> queue = new LinkedList<Pair<WritableXmlElement, T>>();
		queue.add(new Pair<WritableXmlElement, T>(root, elementTree));

		while (!queue.isEmpty())
		{
			final Pair<WritableXmlElement, T> pair = queue.poll();

			final WritableXmlElement mirrorElement = pair.getFirst();
			final T original = pair.getSecond();

			mirrorElement.text = original.text;

			if (original.hasChildren())
			{
				mirrorElement.children = new ArrayList<WritableXmlElement>();

				for (final T child : original.children)
				{
					final WritableXmlElement mirrorChild = new WritableXmlElement();
					mirrorChild.setName(child.getName());

					mirrorChild.setParent(mirrorElement);

					queue.add(new Pair<WritableXmlElement, T>(mirrorChild, child));
					mirrorElement.children.add(mirrorChild);
				}
			}

			if (original.hasAttributes())
			{
				mirrorElement.attributes = original.attributes.copy();
			}
		}
		return root;
	}

	public static <T extends XmlNode<T>> XmlElement toReadOnly(final T elementTree)
	{
		if (elementTree == null)
		{
			return null;
		}

		final XmlElement root = new XmlElement();
		root.name = elementTree.getName();

		final Queue<Pair<XmlElement, T>> queue = new LinkedList<Pair<XmlElement, T>>();
		queue.add(new Pair<XmlElement, T>(root, elementTree));

		while (!queue.isEmpty())
		{
			final Pair<XmlElement, T> pair = queue.poll();

			final XmlElement mirrorElement = pair.getFirst();
			final T original = pair.getSecond();

			mirrorElement.text = original.text;

			if (original.hasChildren())
			{
				mirrorElement.children = new ArrayList<XmlElement>();

				for (final T child : original.children)
				{
					final XmlElement mirrorChild = new XmlElement();
					mirrorChild.name = child.getName();

					// Link the copy to its mirrored parent
					mirrorChild.setParent(mirrorElement);

					queue.add(new Pair<XmlElement, T>(mirrorChild, child));
					mirrorElement.children.add(mirrorChild);
				}
			}

			if (original.hasAttributes())
			{
				mirrorElement.attributes = original.attributes.copy();
			}
		}

		return root;
	}

	/**
	 * Like toReadOnly, but element names and attribute names and values are interned, so equal
	 * strings across the tree share one instance. Text is not interned.
	 */
	public static <T extends XmlNode<T>> XmlElement toInternedReadOnly(final T elementTree)
	{
		if (elementTree == null)
		{
			return null;
		}

		final XmlElement root = new XmlElement();
		root.name = elementTree.getName().intern();

		final Queue<Pair<XmlElement, T>> queue = new LinkedList<Pair<XmlElement, T>>();
		queue.add(new Pair<XmlElement, T>(root, elementTree));

		while (!queue.isEmpty())
		{
			final Pair<XmlElement, T> pair = queue.poll();

			final XmlElement mirrorElement = pair.getFirst();
			final T original = pair.getSecond();

			mirrorElement.text = original.text;

			if (original.hasChildren())
			{
				mirrorElement.children = new ArrayList<XmlElement>();

				for (final T child : original.children)
				{
					final XmlElement mirrorChild = new XmlElement();
					mirrorChild.name = child.getName().intern();

					// Link the copy to its mirrored parent
					mirrorChild.setParent(mirrorElement);

					queue.add(new Pair<XmlElement, T>(mirrorChild, child));
					mirrorElement.children.add(mirrorChild);
				}
			}

			if (original.hasAttributes())
			{
				mirrorElement.attributes = original.attributes.copy();
				final Iterator<XmlAttribute> it = mirrorElement.attributeIterator();

				while (it.hasNext())
				{
					final XmlAttribute attribute = it.next();
					attribute.setName(attribute.getName().intern());
					attribute.setValue(attribute.getValue().intern());
				}
			}
		}

		return root;
	}

	/**
	 * Parse failures surface as AssertionError, which a catch of Exception does not catch. An
	 * empty string yields null.
	 */
	public static XmlElement readOnlyFromString(final String string)
	{
		if (string == null)
		{
			return null;
		}

		try
		{
			return XmlReader.parseString(NodeFactory.READ_ONLY, string);
		} catch (final XmlException e)
		{
			LogWriter.write(e);
			throw new AssertionError("Invalid input string.");
		}
	}

	public static WritableXmlElement writableFromString(final String string)
	{
		if (string == null)
		{
			return null;
		}

		try
		{
			return XmlReader.parseString(NodeFactory.WRITABLE, string);
		} catch (final XmlException e)
		{
			LogWriter.write(e);
			throw new AssertionError("Invalid input string.");
		}
	}

}
