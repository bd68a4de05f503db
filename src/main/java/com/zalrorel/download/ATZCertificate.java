package com.zalrorel.download;

/**
 * Represents a binary certificate.
 */

@Deprecated
public class ATZCertificate
{

	//
	//	Members
	//
	private byte[] data;

	/**
	 * Creates a new certificate
	 */
	@Deprecated
	public ATZCertificate()
	{
	}

	/**
	 * Returns the certificate data.
	 *
	 * @return data of the certificate
	 */

	@Deprecated
	public byte[] getData()
	{
		// Returns the stored array itself, or null until setData is called.
		return data;
	}

	/**
	 * Sets the certificate data.
	 *
	 * @param data data of the certificate
	 */

	@Deprecated
	public final void setData(byte[] data)
	{
		this.data = data;
	}

}
