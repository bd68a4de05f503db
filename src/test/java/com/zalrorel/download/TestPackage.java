/*
 * Assembles package zips for tests by collecting a manifest, plain entries and signed entries,
 * then writing them in one pass. The builder methods only record keys, certificates and the data
 * to forge, and set the manifest properties that point to them; writeTo does all the work, so they
 * must be called before it, in any order. Signing wraps a zip of the signed files in CMS,
 * optionally adds a timestamp token and optionally swaps the content afterwards, and encryption is
 * applied last to each finished entry except the manifest.
 */
package com.zalrorel.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import stub.gateway.GatewayServer;

/**
 * Builds a package as the gateway delivers it and ZipArchive reads it: a zip with the properties
 * entry "Manifest", plain entries, and, when signed, the CMS entry named by the manifest's "CMS"
 * (flag 8 in AllowedList) holding SignedData whose encapsulated content is itself a zip of the
 * signed files. Encrypted packages ("Encrypted=true") carry every entry but the manifest
 * encrypted for the receiver's certificate as Manager.decryptWithKey reads it.
 */
final class TestPackage {
    /**
     * Written as the first zip entry; its properties tell the reader which other entries to expect
     * and how to treat them.
     */
    final Properties manifest = new Properties();
    /**
     * LinkedHashMap keeps insertion order, so the entries appear in the zip in the order the test
     * added them.
     */
    final Map<String, byte[]> signedFiles = new LinkedHashMap<>();
    final Map<String, byte[]> plainFiles = new LinkedHashMap<>();
    private PrivateKey signerKey;
    private X509Certificate signerCert;
    private PrivateKey tsaKey;
    private X509Certificate tsaCert;
    private X509Certificate receiver;
    /**
     * When set, the CMS content is replaced by a zip of these files while the signer information
     * stays that of the real files.
     */
    private Map<String, byte[]> forgedFiles;

    TestPackage(String... manifestEntries) {
        // Arguments come as key, value pairs; with an odd count the last key has no value and the
        // array access fails.
        for (int i = 0; i < manifestEntries.length; i += 2) {
            manifest.setProperty(manifestEntries[i], manifestEntries[i + 1]);
        }
    }

    /** Signs the signed files into the entry "Signature.p7s"; the gateway certificate is fetched by name. */
    TestPackage sign(PrivateKey key, X509Certificate cert, String certificateName) {
        signerKey = key;
        signerCert = cert;
        manifest.setProperty("CMS", "Signature.p7s");
        manifest.setProperty("GatewayCertificate", certificateName);
        return this;
    }

    TestPackage timestamp(PrivateKey key, X509Certificate cert) {
        tsaKey = key;
        tsaCert = cert;
        return this;
    }

    TestPackage encryptFor(X509Certificate cert) {
        receiver = cert;
        manifest.setProperty("Encrypted", "true");
        return this;
    }

    /** Replaces a signed file in the CMS content after the signature's message digest was made. */
    TestPackage forge(String name, byte[] data) {
        // The copy is taken now, so signed files added after forge are absent from the forged
        // content.
        forgedFiles = new LinkedHashMap<>(signedFiles);
        forgedFiles.put(name, data);
        return this;
    }

    void writeTo(File file) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // With a null comment Properties.store still writes a comment line with the current time,
        // so the manifest bytes differ between runs.
        manifest.store(text, null);
        entries.put("Manifest", text.toByteArray());
        entries.putAll(plainFiles);
        // The signature entry exists only after sign was called, which is also the only place that
        // sets the manifest's CMS name.
        if (signerKey != null) {
            entries.put("Signature.p7s", cms(zip(signedFiles)));
        }
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // The manifest stays readable so the reader can learn from it that the other entries
            // are encrypted; values are replaced in place through the entry set, which keeps the
            // entry order.
            if (receiver != null && !e.getKey().equals("Manifest")) {
                e.setValue(GatewayServer.encrypt(receiver, e.getValue()));
            }
        }
        Files.write(file.toPath(), zip(entries));
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream writes the central directory, so the bytes are taken only after
        // the try block.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return out.toByteArray();
    }

    private byte[] cms(byte[] content) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(signerKey, signerCert, CMSSignedDataGenerator.DIGEST_SHA256);
        // Passing true encapsulates the content in the SignedData, which is how the signed files
        // travel: only inside the CMS entry.
        CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content), true, "BC");
        if (tsaKey != null) {
            SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
            TimeStampTokenGenerator tsa = new TimeStampTokenGenerator(tsaKey, tsaCert, TSPAlgorithms.SHA256, "1.2.3.4");
            tsa.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Collections.singletonList(tsaCert)), "BC"));
            // The timestamp imprint is the SHA-256 digest of the signer's signature value, so the
            // token covers that signature.
            byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signer.getSignature());
            TimeStampRequestGenerator request = new TimeStampRequestGenerator();
            request.setCertReq(true);
            byte[] token = tsa.generate(request.generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, new Date(), "BC")
                    .getEncoded();
            Hashtable<Object, Attribute> attributes = new Hashtable<>();
            attributes.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new Attribute(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Object.fromByteArray(token))));
            // The timestamp is attached by building a new signer with it as an unsigned attribute
            // and a new signed data holding that signer, since neither object is changed in place.
            signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attributes));
            signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(Collections.singletonList(signer)));
        }
        if (forgedFiles != null) {
            // Rebuilds the SignedData with the same digest algorithms, certificates, CRLs and
            // signer infos but new encapsulated content, so the signature and its digest still
            // describe the original files while the content carries the forged ones.
            SignedData data = SignedData.getInstance(signed.getContentInfo().getContent());
            return new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(data.getDigestAlgorithms(),
                    new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(zip(forgedFiles))),
                    data.getCertificates(), data.getCRLs(), data.getSignerInfos())).getEncoded();
        }
        return signed.getEncoded();
    }
}
