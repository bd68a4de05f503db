package com.zalrorel.xml;

/**
 * Simple XML exception class.
 *
 * <p>It has constructors with a custom error message, a causing exception, or both.</p>
 */

public class XmlException extends Exception
{

	/**
	 * Creates a new XML-based exception.
	 */

	public XmlException()
	{
	}

	/**
	 * Creates a new XML-based exception with a cause.
	 *
	 * @param nested the cause of the exception
	 */

	public XmlException(Throwable nested)
	{
		// Throwable then uses the cause's toString() as the message, or null when nested is null.
		super(nested);
	}

	/**
	 * Creates a new XML-based exception with a custom message.
	 *
	 * @param message the exception custom message
	 */

	public XmlException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new XML-based exception.
	 *
	 * @param message the exception custom message
	 * @param nested the cause of the exception
	 */

	public XmlException(String message, Throwable nested)
	{
		// The message and the cause are kept independently.
		super(message, nested);
	}

}
