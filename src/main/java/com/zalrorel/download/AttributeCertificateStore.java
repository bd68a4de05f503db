package com.zalrorel.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import com.evvavel.util.CertificateWrapper;

import lombok.SneakyThrows;

/**
 * The attribute certificates, by alias, kept beside the key store in a file of their own.
 */
public class AttributeCertificateStore {

	private final File file;
	private TreeMap<String, CertificateWrapper> certificates = new TreeMap<String, CertificateWrapper>();

	/**
	 * Loads the store from the file; a missing file gives an empty store.
	 */
	@SuppressWarnings("unchecked")
	@SneakyThrows
	public AttributeCertificateStore(File file) {
		this.file = file;
		if (!file.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			certificates = (TreeMap<String, CertificateWrapper>) in.readObject();
		}
		// Only the encoded bytes are serialized; the parsed tree is rebuilt.
		for (CertificateWrapper certificate : certificates.values()) {
			certificate.parse(certificate.getEncoded());
		}
	}

	public void save() throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(certificates);
		}
	}

	public CertificateWrapper getCertificate(String alias) {
		return certificates.get(alias);
	}

	public void putCertificate(String alias, CertificateWrapper certificate) {
		certificates.put(alias, certificate);
	}

	public void remove(String alias) {
		certificates.remove(alias);
	}

	public Set<String> keySet() {
		return certificates.keySet();
	}

	public Iterator<String> keys() {
		return certificates.keySet().iterator();
	}

	public int size() {
		return certificates.size();
	}

	/**
	 * The alias of the attribute certificate whose holder is the given certificate (same serial
	 * number and issuer), or null.
	 */
	public String findAlias(X509Certificate certificate) {
		for (String alias : certificates.keySet()) {
			CertificateWrapper attribute = certificates.get(alias);
			if (attribute.getHolderSerialNumber().equals(certificate.getSerialNumber())
					&& attribute.getHolderIssuer().equals(certificate.getIssuerX500Principal())) {
				return alias;
			}
		}
		return null;
	}
}
