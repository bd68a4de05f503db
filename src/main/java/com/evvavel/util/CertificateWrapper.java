package com.evvavel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Principal;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;

import com.app.logging.LogWriter;

/**
 * Parser for X.509 certificates that is ignorant of key formats. It parses
 * certificates according to their ASN.1 structure without using any classes
 * that handle public keys.
 */
public class CertificateWrapper implements Serializable {
    /** Kept from before the accessors were renamed, so stored Attr-Certs.dat files still read. */
    private static final long serialVersionUID = -2794357529547388261L;
    /**
     * In getIssuerName and getHolderIssuer, a tagged object with this tag number holds the
     * name itself. Any other tag holds a sequence whose element 1 is a tagged object that wraps
     * the name.
     */
    private static final int DIRECTORY_NAME_TAG = GeneralName.directoryName;
    private static final String PSS_OID = PKCSObjectIdentifiers.id_RSASSA_PSS.getId();
    /**
     * Not serialized; only encoded is. The parsed tree has to be rebuilt with parse before any
     * getter is used.
     */
    transient ASN1Sequence sequence = null;
    byte[] encoded = null;


    /**
     * Leaves both fields null, so parse must be called before any getter or findTbsSequence fails.
     */
    public CertificateWrapper(){
    }

    public CertificateWrapper(byte[] encoded) {
        parse(encoded);
    }
    /**
     * The array is sized from crtFile.length(), so fis is expected to read that same file from its
     * start.
     */
    public CertificateWrapper(FileInputStream fis, File crtFile) throws IOException {
        encoded = new byte[(int)crtFile.length()];
        fis.read(encoded);
        parse(encoded);
    }

    public byte[] getEncoded() {
        return encoded;
    }


    /**
     * Returns false on a null CA, on an issuer name mismatch, or on any exception while verifying.
     * Such exceptions are logged, not thrown.
     */
    public boolean isSignedBy(X509Certificate caCert) {
        if(caCert == null) return false;

        // Check subject name
        if (!caCert.getSubjectX500Principal().equals(getIssuerPrincipal())) {
            return false;
        }

        // Check signature
        try {
            return verifySignature(caCert);
        } catch (Exception e) {
            LogWriter.error(e);
            return false;
        }
    }
    // Converts issuer name to an X509Principal
    public Principal getIssuerX509Principal() {
        return new X509Principal(getIssuerName());
    }

    /**
     * Re-encodes the issuer X509Name so it can be compared with JDK principals. An encoding
     * failure becomes an unchecked IllegalStateException.
     */
    public X500Principal getIssuerPrincipal() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ASN1OutputStream asn1OutputStream = new ASN1OutputStream(bos)) {
                asn1OutputStream.writeObject(getIssuerName());
            }
            return new X500Principal(bos.toByteArray());
        } catch (IOException ioe) {
            throw new IllegalStateException("can't encode issuer DN");
        }
    }


    /**
     * Parses the given ASN.1 encoded X.509 certificate and keeps the encoded
     * bytes. Data behind the first ASN.1 object is ignored.
     *
     */
    @SneakyThrows
    public final void parse(byte[] encoded) {
        // encoded is assigned before decoding, so it holds the new bytes even if the decode or
        // cast below throws. SneakyThrows rethrows IOException unchecked, and a root that is not a
        // sequence fails the cast.
        this.encoded = encoded;
        try (ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(encoded))) {
            sequence = (ASN1Sequence) ais.readObject();
        }
    }

    /**
     * Returns the first direct child of the given sequence that is itself an
     * ASN.1 sequence, or null if there is none.
     *
     * @param parent The ASN.1 sequence to start at.
     * @return The first nested ASN.1 sequence, or null.
     *
     */
    private static ASN1Sequence findNestedSequence(ASN1Sequence parent) {
        ASN1Sequence firstSequence = null;
        // Stops at the first match; later sequences are never looked at.
        for (int i = 0, len = parent.size(); i < len && firstSequence == null; ++i) {
            DEREncodable asn1structure = parent.getObjectAt(i);
            DERObject derObject = asn1structure.getDERObject();
            if (derObject instanceof ASN1Sequence) {
                firstSequence = (ASN1Sequence) derObject;
            }
        }
        return firstSequence;
    }

    /**
     * Finds the ASN.1 sequence that represents the structure to be signed.
     * Traversing the nested structures when it has
     * not been found yet. The search begins with the root sequence of the document.
     *
     * @return The sequence containing (possibly nested in deeper structures)
     * the structure to be signed.
     */
    private ASN1Sequence findTbsSequence() {
        // Descends through the first nested sequence until one starts with a tagged object. If
        // that path runs out, findNestedSequence returns null and the next loop test throws
        // NullPointerException.
        ASN1Sequence searchSequence = sequence;
        while (!(searchSequence.getObjectAt(0).getDERObject() instanceof DERTaggedObject)) {
            searchSequence = findNestedSequence(searchSequence);
        }
        return searchSequence;
    }

    /**
     * Path: TBS element 1, a sequence, then its element 0, a tagged object, then the
     * DIRECTORY_NAME_TAG rule.
     */
    public X509Name getIssuerName() {
        ASN1Sequence tbsCertificateSequence = findTbsSequence();
        ASN1Sequence issuerSequence = (ASN1Sequence) tbsCertificateSequence.getObjectAt(1).getDERObject();
        DERTaggedObject nameOrRef = (DERTaggedObject) issuerSequence.getObjectAt(0);
        DERObject name;
        if (nameOrRef.getTagNo() == DIRECTORY_NAME_TAG) {
            name = nameOrRef.getObject();
        } else {
            DERTaggedObject reference = (DERTaggedObject) ((ASN1Sequence) nameOrRef.getObject()).getObjectAt(1).getDERObject();
            name = reference.getObject();
        }
        return X509Name.getInstance(name);
    }

    /**
     * Path: TBS element 0, a tagged object holding a sequence, then that sequence's element 1, an
     * integer. getPositiveValue reads the bytes as unsigned. This is the serial number of the
     * holder's base certificate.
     */
    public BigInteger getHolderSerialNumber() {
        ASN1Sequence tbsCertificateSequence = findTbsSequence();
        DERTaggedObject baseCertificateId = (DERTaggedObject) tbsCertificateSequence.getObjectAt(0).getDERObject();
        ASN1Sequence issuerSerial = (ASN1Sequence) baseCertificateId.getObject();
        return ((DERInteger)issuerSerial.getObjectAt(1)).getPositiveValue();
    }

    /**
     * This path differs from getIssuerName. It goes through TBS element 0, then that tagged
     * sequence's element 0, then that sequence's element 0. After that the same DIRECTORY_NAME_TAG
     * rule applies.
     */
    public X500Principal getHolderIssuer() {
        ASN1Sequence tbsCertificateSequence = findTbsSequence();
        DERTaggedObject baseCertificateId = (DERTaggedObject) tbsCertificateSequence.getObjectAt(0).getDERObject();
        ASN1Sequence issuerSerial = (ASN1Sequence) baseCertificateId.getObject();
        ASN1Sequence issuerNames = (ASN1Sequence) issuerSerial.getObjectAt(0).getDERObject();
        DERTaggedObject nameOrRef= (DERTaggedObject) issuerNames.getObjectAt(0);
        DERObject name;
        if (nameOrRef.getTagNo() == DIRECTORY_NAME_TAG) {
        	name = nameOrRef.getObject();
        } else {
            DERTaggedObject reference = (DERTaggedObject) ((ASN1Sequence) nameOrRef.getObject()).getObjectAt(1).getDERObject();
            name = reference.getObject();
        }
        X509Name issuerName = X509Name.getInstance(name);  	
        
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ASN1OutputStream asn1OutputStream = new ASN1OutputStream(bos)) {
                asn1OutputStream.writeObject(issuerName);
            }
            return new X500Principal(bos.toByteArray());
        } catch (IOException ioe) {
            throw new IllegalStateException("Can't encode issuer DN");
        }
    }
    
    /**
     * TBS element 6 must be a sequence. Returns the DER encoding of the extension value, or null
     * when the extension is absent. Encoding errors surface as RuntimeException.
     */
    public byte[] getExtensionValue(String oid) {

        ASN1Sequence tbsCertificateSequence = findTbsSequence();
        ASN1Sequence extensionsSequence = (ASN1Sequence) tbsCertificateSequence.getObjectAt(6).getDERObject();

        X509Extensions extensions = X509Extensions.getInstance(extensionsSequence);

        if (extensions != null) {
            X509Extension ext = extensions.getExtension(new DERObjectIdentifier(oid));
            if (ext != null) {
                try {
                    return ext.getValue().getEncoded("DER");
                } catch (Exception e) {
                    throw new RuntimeException("Error encoding " + e.toString());
                }
            }
        }
        return null;
    }
    /**
     * Path: TBS element 5, then element 0, then element 1, which must be a set. Only its first
     * value is read, and it must be a T61 or UTF-8 string or the cast throws.
     */
    public String getAttributeText() {
        ASN1Sequence tbsCertificateSequence = findTbsSequence();
        ASN1Sequence attributes = (ASN1Sequence) tbsCertificateSequence.getObjectAt(5).getDERObject();
        ASN1Sequence firstAttribute = (ASN1Sequence) attributes.getObjectAt(0).getDERObject();
        DERSet attributeValues = (DERSet) firstAttribute.getObjectAt(1).getDERObject();
        
        DERObject value = attributeValues.getObjectAt(0).getDERObject();
        String name;
        if (value instanceof DERT61String) {
        	name = ((DERT61String) value).getString();
        } else {
        	name = ((DERUTF8String) value).getString();
        }
        
        return fixUmlauts(name);
    }
    
    /**
     * TBS element 3 must be an integer. getValue is signed, unlike getHolderSerialNumber. This is the
     * attribute certificate's own serial number.
     */
    public BigInteger getRevocationSerialNumber() {
    	ASN1Sequence tbsCertificateSequence = findTbsSequence();
    	DERInteger serialNumber = (DERInteger) tbsCertificateSequence.getObjectAt(3).getDERObject();
    	return serialNumber.getValue();
    }

    /**
     * TBS element 4 holds the two times. Both must be GeneralizedTime; any other time type fails
     * the cast.
     */
    public Date getNotBefore() {
        ASN1Sequence tbsCertificateSequence = findTbsSequence();
        ASN1Sequence validity = (ASN1Sequence) tbsCertificateSequence.getObjectAt(4).getDERObject();
        DERGeneralizedTime notBefore = (DERGeneralizedTime) validity.getObjectAt(0).getDERObject();
        return Time.getInstance(notBefore).getDate();
    }
    
    public Date getNotAfter() {
        ASN1Sequence tbsCertificateSequence = findTbsSequence();
        ASN1Sequence validity = (ASN1Sequence) tbsCertificateSequence.getObjectAt(4).getDERObject();
        DERGeneralizedTime notAfter = (DERGeneralizedTime) validity.getObjectAt(1).getDERObject();
        return Time.getInstance(notAfter).getDate();
    }
    
    /**
     * Verifies the signature of this certificate with the public key of the
     * given {@code issuerCertificate}.
     *
     * @param issuerCertificate The issuer certificate to use to validate the
     * signature. Must not be null.
     * @return Whether this certificate is signed by the given issuer
     * certificate.
     */
    @SneakyThrows
    private boolean verifySignature(X509Certificate issuerCertificate) {
        // With fewer than three root elements, the signed triple sits in root element 1. The
        // triple is signed data, algorithm identifier and bit string.
        ASN1Sequence subSequence = sequence;
        if (sequence.size() < 3) {
            subSequence = (ASN1Sequence) sequence.getObjectAt(1).getDERObject();
        }
        DERObject signedSeq = subSequence.getObjectAt(0).getDERObject();
        DERObject signatureAlgorithmId = subSequence.getObjectAt(1).getDERObject();
        DERObject signatureValue = subSequence.getObjectAt(2).getDERObject();
        AlgorithmIdentifier algorithmIdentifier = AlgorithmIdentifier.getInstance(signatureAlgorithmId);
        // The algorithm is looked up by its OID string from the "BC" provider. If that provider is
        // not registered, this throws.
        Signature signature = Signature.getInstance(algorithmIdentifier.getObjectId().getId(), "BC");
        // Runs before initVerify and update, so PSS parameters are in force for the whole
        // verification.
        applyPssParameters(signature, algorithmIdentifier);
        signature.initVerify(issuerCertificate.getPublicKey());
        // The signed part is re-encoded as DER, so the signature only matches if the stored bytes
        // were already DER.
        byte[] data = encodeDer(signedSeq);
        signature.update(data);
        return signature.verify(DERBitString.getInstance(signatureValue).getBytes());
    }
    /**
     * Encodes the given ASN.1 object as binary array.
     *
     */
    @SneakyThrows
    private static byte[] encodeDer(DERObject derObject) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DEROutputStream derOutputStream = new DEROutputStream(bos)) {
            derOutputStream.writeObject(derObject);
        }
        return bos.toByteArray();
    }
    /**
     * Applies the parameters of the given algorithm identifier to the
     * specified signature if the algorithm is RSASSA-PSS and has parameters.
     *
     */
    @SneakyThrows
    private void applyPssParameters(Signature signature, AlgorithmIdentifier algorithmIdentifier) {
        // Acts only on the RSASSA-PSS OID with parameters present. Otherwise the provider's
        // defaults for the algorithm stay.
        DEREncodable pssAlgorithmParameters = algorithmIdentifier.getParameters();
        if ((pssAlgorithmParameters != null) && PSS_OID.equals(algorithmIdentifier.getObjectId().getId())) {
            AlgorithmParameters sigParams = AlgorithmParameters.getInstance(signature.getAlgorithm(), signature.getProvider());
            sigParams.init((pssAlgorithmParameters.getDERObject().getDEREncoded()));

            signature.setParameter(sigParams.getParameterSpec(PSSParameterSpec.class));
        }
    }
    
    public static String fixUmlauts(String raw) {
    	if ((raw.indexOf('\u00FC') >= 0) || (raw.indexOf('\u00F6') >= 0) || (raw.indexOf('\u00E4') >= 0)) {
    		return raw;
    	} else {
    		try {
	    		return raw
	    				.replaceAll("[^\\p{ASCII}]u", "\u00FC")
	    				.replaceAll("[^\\p{ASCII}]o", "\u00F6")
	    				.replaceAll("[^\\p{ASCII}]a", "\u00E4");
    		} catch (Exception e) {
    			return raw;
    		}
    	}
    }
}
