package com.zalrorel.download;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Signature verifier
 */
public class SignatureVerifier {
	
	/** Holds signature algorithm, initialized with given certificate. */
	protected Signature signature;

	/** The data updated since the last verification, for the retry with reversed signature bytes. */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	
	/**
	 * Constructor with default signature verification algorithm(MD5/RSA).
	 * @param certificate certificate created for RSA algorithms
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public SignatureVerifier(X509Certificate certificate) throws InvalidKeyException, NoSuchAlgorithmException {
		this(certificate, "MD5WithRSA");
	}
	
	/**
	 * Constructor
	 * @param certificate certificate created for RSA algorithms
	 * @param algorithm algorithm for signature verification, e.g MD5WithRSA
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public SignatureVerifier(X509Certificate certificate, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
		signature = Signature.getInstance(algorithm);
		signature.initVerify(certificate);
	}
	
	/**
	 * Updates data to verify.
	 * To complete signature verification, {@link #verify(byte[])} method must be called.
	 * @param data data to verify
	 * @throws SignatureException 
	 */
	public void update(byte[] data) throws SignatureException {
		signature.update(data);
		this.data.write(data, 0, data.length);
	}
	
	/**
	 * Verifies the updated data against signature, also trying the signature with reversed byte order.
	 * @param signatureBytes signature of the signed data
	 * @return true - signature verified
	 */
	public boolean verify(byte[] signatureBytes) {

		try {
			if (signature.verify(signatureBytes)) {
				return true;
			}
			// verify reset the signature, so the data goes in again; the caller's array stays as it is
			signature.update(data.toByteArray());
			signatureBytes = signatureBytes.clone();
			// reverse order of bytes in signature
			byte b;
			for (int i = 0; i < signatureBytes.length / 2; i++) {
				b = signatureBytes[i];
				signatureBytes[i] = signatureBytes[signatureBytes.length - 1 - i];
				signatureBytes[signatureBytes.length - 1 - i] = b;
			}
			return signature.verify(signatureBytes);
		} catch (Exception e) {
			// if exception occurs, signature verification does not complete successful
			return false;
		} finally {
			data.reset();
		}
	}
	
	/**
	 * Static method which updates data and verifies against signature data.
	 * @param data data to verify
	 * @param signatureBytes file signature to verify with
	 * @param certificate certificate of signer
	 * @return true - signature verified
	 */
	public static boolean verifyData(byte[] data, byte[] signatureBytes, X509Certificate certificate) {
		Signature theSignature = null;
		try {
			theSignature = Signature.getInstance("MD5WithRSA");
			theSignature.initVerify(certificate);
			theSignature.update(data);
			if (theSignature.verify(signatureBytes)) {
				return true;
			}
			theSignature.update(data);
			byte b;
			for (int i = 0; i < signatureBytes.length / 2; i++) {
				b = signatureBytes[i];
				signatureBytes[i] = signatureBytes[signatureBytes.length - 1 - i];
				signatureBytes[signatureBytes.length - 1 - i] = b;
			}
			boolean result = theSignature.verify(signatureBytes);
			for (int i = 0; i < signatureBytes.length / 2; i++) {
				b = signatureBytes[i];
				signatureBytes[i] = signatureBytes[signatureBytes.length - 1 - i];
				signatureBytes[signatureBytes.length - 1 - i] = b;
			}
			return result;
		} catch (Exception e) {
			return false;
		}
	}
	
}
