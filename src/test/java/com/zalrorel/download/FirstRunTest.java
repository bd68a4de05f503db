/*
 * Runs the program's first start end to end inside the test JVM, on an empty input folder in a
 * temporary directory, and answers each window through SwingDriver in the order the program opens
 * them. Every step waits for its window before acting, so the order of the awaits must match the
 * program's own order of prompts; a prompt that comes later or never makes the matching await fail
 * after its timeout. At the end the test reads the saved properties and the key store back from
 * the input folder to check what the dialogs produced.
 */
package com.zalrorel.download;

import static com.zalrorel.download.SwingDriver.MESSAGES;
import static com.zalrorel.download.SwingDriver.answer;
import static com.zalrorel.download.SwingDriver.await;
import static com.zalrorel.download.SwingDriver.awaitMessage;
import static com.zalrorel.download.SwingDriver.click;
import static com.zalrorel.download.SwingDriver.find;
import static com.zalrorel.download.SwingDriver.onEdt;
import static com.zalrorel.download.SwingDriver.pane;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrorel.viperclients.common.KeyGenDialog;

class FirstRunTest {

    /**
     * A first run on an empty input folder: key store password, identity (an empty Common Name is
     * refused), key generation from mouse movement, then the configuration dialog, where an
     * invalid receiver ID is refused and the dialog comes back with the entries kept.
     */
    @Test
    void createsOwnKeyAndSavesTheConfiguration(@TempDir Path dir) throws Exception {
        Path input = Files.createDirectories(dir.resolve("input"));
        // Both properties are set before main starts, because the program takes its input folder
        // and home directory from them.
        System.setProperty("dm.input.folder", input.toString());
        System.setProperty("user.home", dir.toString());
        // main runs on its own thread because it opens modal dialogs, and the test thread must
        // stay free to find and answer them.
        new Thread(() -> Manager.main(new String[0])).start();

        answer(awaitMessage("Creating_a_new"), JOptionPane.OK_OPTION);
        JDialog password = awaitMessage("KeyStore_login");
        // Every password field in the prompt gets the same text, so the step works whether the
        // prompt asks once or also asks for a confirmation.
        onEdt(() -> {
            for (JPasswordField field : find(password, JPasswordField.class)) {
                field.setText("secret");
            }
            return null;
        });
        answer(password, JOptionPane.OK_OPTION);

        // The first identity prompt is confirmed with empty fields, which makes the program refuse
        // the empty Common Name; after that message the identity prompt is shown again.
        answer(awaitMessage("Certificate"), JOptionPane.OK_OPTION);
        answer(awaitMessage("bad_value_Common_Name"), JOptionPane.OK_OPTION);
        JDialog identity = awaitMessage("Certificate");
        onEdt(() -> {
            List<JTextField> fields = find(identity, JTextField.class);
            // The values fill the first four text fields in component order; the first becomes the
            // Common Name, as the check for CN=Receiver at the end confirms.
            String[] values = { "Receiver", "IT", "Test", "DE" };
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
            return null;
        });
        answer(identity, JOptionPane.OK_OPTION);

        KeyGenDialog keyGen = await(KeyGenDialog.class, d -> true);
        onEdt(() -> {
            // 520 synthetic moves at changing coordinates drive the key generation; x runs through
            // 0 to 299 and y through multiples of 7 modulo 200, so consecutive events differ.
            for (int i = 0; i < 520; i++) {
                keyGen.getContentPane().dispatchEvent(new MouseEvent(keyGen.getContentPane(), MouseEvent.MOUSE_MOVED,
                        System.currentTimeMillis(), 0, i % 300, (i * 7) % 200, 0, false));
            }
            return null;
        });
        // click defers the press with invokeLater, so the button can open the next modal window
        // without holding this thread.
        click(keyGen, "jbGenerate_Text");

        DownloadDialog configuration = await(DownloadDialog.class, d -> true);
        DownloadSettings settings = new DownloadSettings();
        // The folders are created first so that every path the settings name exists when the
        // dialog checks them.
        for (String folder : new String[] { "log", "out", "tiff", "zips", "archive", "crl" }) {
            Files.createDirectories(dir.resolve(folder));
        }
        settings.logPath = dir.resolve("log").toString();
        settings.outputPath = dir.resolve("out").toString();
        settings.outputTiffPath = dir.resolve("tiff").toString();
        settings.archivePath = dir.resolve("zips").toString();
        settings.controllerArchivePath = dir.resolve("archive").toString();
        settings.crlSettings.crlPath = dir.resolve("crl").toString();
        // A receiver ID the dialog refuses, so the first OK press leads to the configuration error
        // and not to a save.
        settings.receiverId = "not-an-id";
        onEdt(() -> {
            configuration.loadSettings(settings);
            return null;
        });
        click(configuration, "jbtnOk_Text");
        JDialog error = awaitMessage("Configuration_error_");
        assertTrue(String.valueOf(pane(error).getMessage()).contains(MESSAGES.getString("Invalid_Receiver_ID")));
        answer(error, JOptionPane.OK_OPTION);
        // The very same dialog instance must show again, which proves the refused entries are kept
        // and no fresh dialog is opened.
        await(DownloadDialog.class, d -> d == configuration);
        onEdt(() -> {
            // The field holding the refused ID is found by its content, so the step does not
            // depend on the field's position in the dialog.
            for (JTextField field : find(configuration, JTextField.class)) {
                if (field.getText().equals("not-an-id")) {
                    field.setText("100_200");
                }
            }
            return null;
        });
        click(configuration, "jbtnOk_Text");
        // The test waits until the run button and the second tab are enabled before it reads the
        // saved files.
        await(MainWindow.class, w -> w.runButton.isEnabled() && w.tabbedPane.isEnabledAt(1));

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(input.resolve("download.properties").toFile())) {
            saved.load(in);
        }
        assertEquals("100_200", saved.getProperty("receiverId"));
        assertEquals(settings.archivePath, saved.getProperty("archivePath"));
        // The store is opened with the password typed into the prompt, so a store saved under
        // another password fails to load here.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(input.resolve("certificates.jks").toFile())) {
            store.load(in, "secret".toCharArray());
        }
        assertTrue(store.isKeyEntry("ownKey"));
        X509Certificate own = (X509Certificate) store.getCertificate("ownKey");
        // 2048 is the bit length of the generated key's modulus.
        assertEquals(2048, ((RSAPublicKey) own.getPublicKey()).getModulus().bitLength());
        assertTrue(own.getSubjectX500Principal().getName().contains("CN=Receiver"));
    }
}
