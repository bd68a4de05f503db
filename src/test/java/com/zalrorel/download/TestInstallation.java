/*
 * Writes into a given folder the files the program expects after a first run, and starts the
 * program on them, so tests can skip the first-run dialogs. The constructor does all the writing
 * at once: the key store with a self-signed own key and the test root, one folder per path
 * setting, and the properties file. saveSettings writes the file again after a test changes
 * settings, and start points the program at the folder through system properties and passes the
 * store password on the command line.
 */
package com.zalrorel.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.evvavel.util.TestPki;

/**
 * An input folder as the program leaves it after a first run: certificates.jks with the own RSA
 * 2048 key ("ownKey") and the test root CA ("root"), the folders the settings name, and
 * download.properties with one HTTP gateway "GW1".
 */
public final class TestInstallation {
    static {
        // Bouncy Castle is put first among the providers because the certificate generator below
        // asks for it by the name BC.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Both the key store and the key entry inside it use this password.
     */
    public static final String PASSWORD = "secret";

    public final Path input;
    /**
     * Kept in memory so a test can change settings and write them out again through saveSettings.
     */
    public final Properties settings = new Properties();
    public final KeyPair ownKey;
    public final X509Certificate ownCertificate;

    public TestInstallation(Path input, String gatewayUrl) throws Exception {
        this.input = input;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ownKey = generator.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal subject = new X500Principal("CN=Receiver,OU=IT,O=Test,C=DE");
        gen.setSerialNumber(BigInteger.ONE);
        // Issuer and subject are the same name and the certificate is signed with its own key, so
        // it is self-signed.
        gen.setIssuerDN(subject);
        gen.setSubjectDN(subject);
        // Valid from an hour ago, which allows for small clock differences, to a thousand hours
        // ahead.
        gen.setNotBefore(new Date(System.currentTimeMillis() - TestPki.HOUR));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 1000 * TestPki.HOUR));
        gen.setPublicKey(ownKey.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        ownCertificate = gen.generate(ownKey.getPrivate(), "BC");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null gives an empty key store instead of reading one.
        store.load(null, null);
        store.setKeyEntry("ownKey", ownKey.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { ownCertificate });
        store.setCertificateEntry("root", TestPki.ROOT_CERT);
        try (OutputStream out = new FileOutputStream(file("certificates.jks"))) {
            store.store(out, PASSWORD.toCharArray());
        }
        for (String key : new String[] { "logPath", "outputPath", "outputTiffPath", "archivePath",
                "controllerArchivePath", "crlPath", "cmsPath" }) {
            // Each path setting gets a subfolder named after its key; createDirectories returns
            // that path, which becomes the setting's value.
            settings.setProperty(key, Files.createDirectories(input.resolve(key)).toString());
        }
        settings.setProperty("receiverId", "100_200");
        settings.setProperty("gateway.1.ID", "GW1");
        settings.setProperty("gateway.1.isHTTP", "true");
        settings.setProperty("gateway.1.url", gatewayUrl);
        saveSettings();
    }

    public File file(String name) {
        return input.resolve(name).toFile();
    }

    public void saveSettings() throws Exception {
        try (OutputStream out = new FileOutputStream(file("download.properties"))) {
            settings.store(out, null);
        }
    }

    /** A shell script beside the input folder that runs the line; returns its path. */
    public String script(String name, String line) throws Exception {
        // resolveSibling puts the script next to the input folder, not inside it.
        Path script = input.resolveSibling(name);
        Files.writeString(script, "#!/bin/sh\n" + line + "\n");
        // The shebang line and the executable bit let the script be run directly as a command on a
        // Unix-like system.
        script.toFile().setExecutable(true);
        return script.toString();
    }

    /** Starts the program with the window, as the README does, and waits until it is ready. */
    public void start(Path home) throws Exception {
        System.setProperty("dm.input.folder", input.toString());
        System.setProperty("user.home", home.toString());
        new Thread(() -> Manager.main(new String[] { "--storepass", PASSWORD })).start();
        // Waiting for an enabled run button ties the return to the program being ready, not just
        // to the thread having started.
        SwingDriver.await(MainWindow.class, w -> w.runButton.isEnabled());
    }
}
