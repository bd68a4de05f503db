/*
 * Round-trips one attribute certificate through an AttributeCertificateStore file. A first store
 * saves it, and a second store built on the same file must read it back with its attribute text,
 * revocation serial and root signature intact. The reloaded store must also map the holder
 * certificate back to the alias and drop the entry on remove.
 */
package com.zalrorel.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvavel.util.CertificateWrapper;
import com.evvavel.util.TestPki;

class AttributeCertificateStoreTest {

    @Test
    void survivesSaveAndReloadAndFindsTheHolder(@TempDir Path dir) throws Exception {
        X509Certificate holder = TestPki.cert(new X500Principal("CN=Gateway"), TestPki.rsa().getPublic(), TestPki.ROOT,
                TestPki.ROOT_KEY.getPrivate(), 42, -1, 100, false, null);
        // A second certificate under the same root but with another subject and key, so the null
        // from findAlias shows the lookup matches the holder and not just any certificate the root
        // issued.
        X509Certificate other = TestPki.cert(new X500Principal("CN=Other"), TestPki.rsa().getPublic(), TestPki.ROOT,
                TestPki.ROOT_KEY.getPrivate(), 43, -1, 100, false, null);
        File file = dir.resolve("Attr-Certs.dat").toFile();
        AttributeCertificateStore store = new AttributeCertificateStore(file);
        // The temporary folder is new and the file does not exist yet, so the store starts empty.
        assertEquals(0, store.size());
        store.putCertificate("GW1_gateway.atz", new CertificateWrapper(TestPki.attributeCertificate(holder, 7, "Signing")));
        store.save();

        AttributeCertificateStore reloaded = new AttributeCertificateStore(file);
        assertEquals(1, reloaded.size());
        CertificateWrapper attribute = reloaded.getCertificate("GW1_gateway.atz");
        assertEquals("Signing", attribute.getAttributeText());
        assertEquals(BigInteger.valueOf(7), attribute.getRevocationSerialNumber());
        assertTrue(attribute.isSignedBy(TestPki.ROOT_CERT));
        assertEquals("GW1_gateway.atz", reloaded.findAlias(holder));
        assertNull(reloaded.findAlias(other));
        reloaded.remove("GW1_gateway.atz");
        assertEquals(0, reloaded.size());
    }
}
