/*
 * Dialog that collects bytes from mouse movement as a seed, then creates a 2048-bit RSA key pair
 * with a self-signed certificate and stores it in a caller-supplied KeyStore. Mouse moves over the
 * content pane fill the 1024-byte entropy buffer and advance the progress bar; once the buffer is
 * full, the next move enables the generate button. configureStore supplies the target store and
 * password before the button is pressed, and isGenerated tells the caller afterwards whether an
 * entry was stored. toHexString is a separate helper that formats bytes as colon-separated hex.
 */
package com.zalrorel.viperclients.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  KeyGenDialog popup is the key generator user interface.
 */
public class KeyGenDialog extends JDialog
{
	private final ResourceBundle bundle;
	
    JPanel contentPanel;
    BorderLayout layout   =  new BorderLayout();
    
    JProgressBar progressBar  =  new JProgressBar();

    /**
     * Filled two bytes per mouse event, from the low 8 bits of the x and y coordinates;
     * entropyCount is the next free index.
     */
    byte[] entropy      = new byte[1024];
    int entropyCount = 0;

    boolean generated = false;

    JButton generateButton  =  new JButton();
    JPanel buttonPanel    =  new JPanel();
    JLabel messageLabel  =  new JLabel();

    /**
     *  KeyStore that receives the generated key entry
     */
    private KeyStore keyStore = null;

    /**
     *  Password used for the generated private key entry.
     */
    char password[] = null;

    X509Principal principal;

	private static Logger log = LoggerFactory.getLogger(KeyGenDialog.class);

    public KeyGenDialog(ResourceBundle bundle, Frame frame, X509Principal principal)
    {
        super (frame, bundle.getString("Key_Pair_Generation") );
        this.bundle = bundle;
        this.principal = principal;
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            log.error("Initializing", ex);
        }
    }


    public void configureStore(KeyStore ks, char[] passwd)
    {
        keyStore = ks;
        password = passwd;
    }

    /**
     *  Init Dialog class
     */
    private void jbInit() {

        contentPanel = (JPanel) this.getContentPane();
        ControlListener ml = new ControlListener();
        contentPanel.addMouseMotionListener(ml);
        contentPanel.setLayout(layout);

        this.setSize(new Dimension(407, 302));
        this.setTitle(bundle.getString("Key_Pair_Generation") );

        progressBar.setOrientation(JProgressBar.VERTICAL);
        progressBar.setMaximum(1024);
        generateButton.setEnabled(false);
        generateButton.setText(bundle.getString("jbGenerate_Text") );
        generateButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        generateKeyPair(e);
                    }
                });

        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setText(bundle.getString("jLabel1_Text1") );

        contentPanel.add(progressBar, BorderLayout.EAST);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(generateButton, null);
        contentPanel.add(messageLabel, BorderLayout.CENTER);
    }

    class ControlListener extends MouseMotionAdapter{
        public void mouseMoved(MouseEvent e){
            collectEntropy(e);
        }
    }


    private void collectEntropy(MouseEvent e) {

        // entropyCount only takes even values and 1024 is even, so both writes stay in bounds; the
        // buffer is full after 512 events.
        if ( entropyCount < 1024) // Prevent ArrayOutOfBounds
        {
            entropy[entropyCount++] = (byte) e.getX();
            entropy[entropyCount++] = (byte) e.getY();

            progressBar.setValue(entropyCount);
        }
        else
        {
            generateButton.setEnabled(true);
        }
    }


    void generateKeyPair(ActionEvent e) {

        try
        {
            String alias = "ownKey";

            // The collected bytes seed this SecureRandom, which is used both for key generation
            // and for signing the certificate.
            SecureRandom rand = new SecureRandom(entropy);

            KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
            kg.initialize(2048, rand);

            KeyPair kp = kg.generateKeyPair();

            X509V3CertificateGenerator gen;
            gen = new X509V3CertificateGenerator();
            gen.setSerialNumber(BigInteger.valueOf(1));

            // Issuer and subject are the same principal, so the certificate is self-signed, with
            // serial number 1.
            gen.setIssuerDN(principal);

            gen.setNotBefore(new Date());
            // The certificate is valid from now for five 365-day years, with no leap days counted.
            gen.setNotAfter(new Date(
                    System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365 * 5));

            gen.setSubjectDN(principal);
            gen.setPublicKey(kp.getPublic());
            gen.setSignatureAlgorithm("SHA256WithRSAEncryption");

            // Signing uses the provider named "BC". Any failure here or while storing is only
            // logged, which leaves generated false and the dialog still shown.
            X509Certificate cert = gen.generate(kp.getPrivate(), "BC", rand);

            // The entry goes under the alias ownKey, replacing any existing entry with that alias,
            // and is protected by the password given to configureStore.
            keyStore.setKeyEntry(alias, kp.getPrivate(), password,
                    new Certificate [] {cert} );
            generated = true;

            this.setVisible(false);
        }
        catch (Exception ex)
        {
        	log.error("Generating key pair", ex);
        }
    }

    /**
     * Example: {0x0A, (byte) 0xFF} gives "0A:FF"; an empty array gives an empty string.
     */
    public static String toHexString(byte[] buf)
    {
        StringBuffer sb = new StringBuffer();

        final int len = buf.length;
        for (int i = 0; i < len; i++) {
            appendHexByte(buf[i], sb);
            if (i < len - 1)
                sb.append(':');
        }

        return sb.toString();
    }

    private static void appendHexByte(byte b, StringBuffer buf)
    {
        char [] hexchars =
                new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F'};
        // Masking before shifting keeps negative bytes correct: (byte) 0xFF gives c1 = 15 and c2 =
        // 15.
        int c1 = (b&0xF0)>>4;
        int c2 = b&0x0F;
        buf.append(hexchars[c1]).append(hexchars[c2]);
    }


    public boolean isGenerated() {
        return generated;
    }
}
