/*
 * Runs a client that downloads signed document packages from configured systems, checks them,
 * exports their files and acknowledges each one back to the source. main parses arguments and
 * download.properties, takes a file lock, builds the single Manager (keystore, attribute
 * certificate store, optional window), then loops until settings load and pass checks, installs a
 * CRL checker and starts a polling worker plus a loopback control server. Each cycle refreshes
 * CRLs, then for every system resends pending delete acknowledgements, downloads each other
 * package into a temporary folder, processes it and writes a text report. The keystore, its
 * password, the attribute store, the window and the message bundle are static state shared by all
 * methods. runDownloadCycle needs applySettings and setCrlChecker to have run first, because it
 * reads both settings and crlChecker without null checks.
 */
package com.zalrorel.download;

import com.evvavel.util.CertificatePathValidator;
import com.evvavel.util.CertificateUtils;
import com.evvavel.util.CertificateWrapper;
import com.evvavel.util.KeyStoreLookup;
import com.zennetec.CrlConfig;
import com.zennetec.CrlException;
import com.zennetec.CrlManager;
import com.app.ocsp.OcspClient;
import com.app.ocsp.OcspClientFactory;
import com.a.fileutil.FileBytes;
import com.a.fileutil.StreamUtils;
import com.security.oid.AlgorithmNames;
import com.zalrorel.viperclients.common.AdminMailer;
import com.zalrorel.viperclients.common.FileUtils;
import com.zalrorel.viperclients.common.KeyGenDialog;
import com.zalrorel.viperclients.common.KeyStorePasswordPrompt;
import com.zalrorel.viperclients.common.LogFactory;
import com.zalrorel.viperclients.common.TiffPagePrinter;
import com.zalrorel.viperclients.common.UiTheme;
import com.zalrorel.viperclients.common.util.ArrayHelper;
import com.zalrorel.viperclients.common.util.SettingsStore;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.AddressException;
import javax.naming.NamingException;
import javax.security.auth.x500.X500Principal;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-instance controller: the constructor is private and main stores the one instance that
 * getInstance returns. Status and dialog helpers quietly do nothing when no window exists, so the
 * same paths serve GUI, console and service runs.
 */
public class Manager {

	/**
	 * The worker sleeps this long between schedule checks, so a due run starts within about five
	 * seconds of becoming due.
	 */
	private static final int pollIntervalMs = 5000;
	/**
	 * Replaced in main by a "lang country" argument pair or by the language property; the message
	 * bundle is reloaded each time it changes.
	 */
	public static Locale locale = Locale.getDefault();

	static ResourceBundle messages = ResourceBundle.getBundle(
			"com.zalrorel.download.DMRes", locale);

	/**
	 * Final and false, so checkSettings always runs the mail settings check.
	 */
	private final boolean testMode = false;

	private DownloadSettings settings;

	/**
	 * Points at certificates.jks in the input folder; saveKeyStore rewrites this file.
	 */
	static File keyStoreFile = null;
	/**
	 * Shared by certificate lookup, decryption, verification and key generation; always opened and
	 * saved with storePassword.
	 */
	public static KeyStore keyStore = null;
	public static AttributeCertificateStore attributeCertStore = null;
	/**
	 * Taken from --storepass, from download.properties when dontAskPasswd is true, or from the
	 * password prompt; a "config" control command can replace it.
	 */
	public static char[] storePassword = null;

	static MainWindow mainFrame = null;

	/**
	 * Set by --service; in that mode keystore save errors show a dialog only when the caller
	 * forces one.
	 */
	private static boolean serviceMode = false;

	private static Manager instance = null;

	private final AdminMailer errorReporter = new AdminMailer("Basware Download Manager error");

	/**
	 * Set by --config: main then skips the instance lock and the background tasks, and
	 * saveSettings tells a running instance over the control port to reload.
	 */
	static boolean configOnly;

	/**
	 * Installed by setCrlChecker from main and replaced on a "config" control command;
	 * runDownloadCycle and createVerifier use it directly.
	 */
	private CrlManager crlChecker;
	/**
	 * Kept in a static field for the life of the process so the lock on dm.lock stays referenced.
	 */
	private static FileLock instanceLock;
	private static Logger log = LoggerFactory.getLogger(Manager.class);

	/** Cached certificate verification reports, keyed by certificate. */
	private HashMap<CertificateKey, String> signatureCache;
	/**
	 * Server entries read from servers.xml, keyed by system name and handed to the downloader
	 * factories; empty when the file is absent.
	 */
	private final Map<String, ServerInfo> servers;

	/**
	 * Volatile because the control thread sets it and the worker thread reads it.
	 */
	private static volatile boolean exitRequested;

	public static Manager getInstance() {
		return instance;
	}

	public static boolean isServiceMode() {
		return serviceMode;
	}

	/**
	 * Only raises the flag; the worker loop checks it after each sleep, so it stops once its
	 * current sleep or cycle ends.
	 */
	public static void initiateExit(int exitCode) {
		exitRequested = true;
	}

	/**
	 * Initializes a new instance of the Manager class, setting up the user
	 * interface as necessary.
	 * 
	 * @param consoleMode
	 *            true to run without the user interface.
	 */
	private Manager(boolean consoleMode) {
		// Stays null in console mode, where no window is positioned.
		SettingsStore windowSettings = null;
		if (!consoleMode) {
			mainFrame = new MainWindow();
			mainFrame.setControlsEnabled(false);
			mainFrame.logMessage(messages.getString("product.name") + " v"
					+ messages.getString("product.release.version"));
			windowSettings = SettingsStore.getInstance("DownloadManager");
			try {
				// A stored size that can't be read falls back to the same 526 x 486 default.
				mainFrame.setSize(windowSettings.getSize("MainWnd",
						new Dimension(526, 486)));
			} catch (Exception ex) {
				mainFrame.setSize(526, 486);
			}
			mainFrame.manager = this;
		}

		// All stores live in the input folder, so setting dm.input.folder moves the keystore, the
		// attribute store and every settings file together.
		keyStoreFile = new File(getInputFolder(),
				"certificates.jks");
		final File attributeCertStoreFile = new File(getInputFolder(),
				"Attr-Certs.dat");
		FileInputStream keyStoreReader = null;
		try {
			// A missing file leaves keyStoreReader null, which later triggers creation of a new
			// store and key.
			keyStoreReader = new FileInputStream(keyStoreFile);
		} catch (FileNotFoundException ex) {
			if (!consoleMode) {
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("Creating_a_new"));
			} else {
				// Console mode has no way to create a key interactively, so a missing keystore
				// ends the process with code 2.
				System.exit(2);
			}
		}
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (!consoleMode) {
				// The null-reader flag tells the prompt that a new store is being created rather
				// than an existing one opened.
				storePassword = KeyStorePasswordPrompt.promptKeyStorePassword(
						messages, mainFrame, keyStoreReader == null,
						storePassword);
			}
			try {
				// A null stream makes KeyStore.load initialise an empty store protected by the
				// given password.
				keyStore.load(keyStoreReader, storePassword);
			} catch (CertificateException e) {
				log.error("Loading keystore", e);
				if (!consoleMode) {
					JOptionPane.showMessageDialog(mainFrame,
							messages.getString("Fatal_error_loading")
									+ e.getMessage(), "Download Manager",
							JOptionPane.ERROR_MESSAGE);
				}
				// Certificate or I/O errors while loading are fatal with exit code 10, with a
				// dialog first in GUI mode.
				System.exit(10);
			} catch (IOException e) {
				log.error("Loading keystore", e);
				if (!consoleMode) {
					JOptionPane.showMessageDialog(mainFrame,
							messages.getString("Fatal_error_loading")
									+ e.getMessage(), "Download Manager",
							JOptionPane.ERROR_MESSAGE);
				}
				System.exit(10);
			}
			attributeCertStore = new AttributeCertificateStore(
					attributeCertStoreFile);
			if (!consoleMode) {
				// A fresh store gets a subject entered and a key generated right away;
				// createKeyStore exits the process if the user cancels.
				if (keyStoreReader == null) {
					createKeyStore();
				}
				mainFrame.refreshCertificateList();
			}
		} catch (KeyStoreException keyStoreException) {
			log.error("Loading keystore", keyStoreException);
		} catch (NoSuchAlgorithmException nsaException) {
			log.error("Loading keystore", nsaException);
		}
		// Closes the stream after load has read it, in both the success and the logged-failure
		// paths.
		StreamUtils.closeAll(keyStoreReader);

		servers = loadServers();

		if (!consoleMode) {

			mainFrame.validate();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = mainFrame.getSize();
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}
			Point defaultPosition = new Point(
					(screenSize.width - frameSize.width) / 2,
					(screenSize.height - frameSize.height) / 2);
			// A saved window location wins over the screen-centred default computed just above.
			mainFrame.setLocation(windowSettings == null ? defaultPosition
					: windowSettings.getLocation("MainWnd", defaultPosition));
			mainFrame.setVisible(true);

		}

	}

	/**
	 * Reads servers.xml from the input folder when present; otherwise an empty map, so server
	 * lookups by name return null.
	 */
	private Map<String, ServerInfo> loadServers() {
		File serversXml = new File(getInputFolder(), "servers.xml");
		return ArrayHelper.copyOf(serversXml.exists() ? ServerInfoReader
				.readServers(serversXml) : Collections.<String, ServerInfo> emptyMap());
	}

	/**
	 * Shows the subject form until the user enters valid values or cancels; cancelling ends the
	 * process with code -1 because the client can't run without its own key.
	 */
	private void createKeyStore() {
		JTextField commonName = new JTextField();
		JTextField orgUnit = new JTextField();
		JTextField organization = new JTextField();
		JTextField countryCode = new JTextField();
		X509Principal subject = null;
		while (JOptionPane.showConfirmDialog(mainFrame, new Object[] {
				new JLabel(messages.getString("Common_Name_")), commonName,
				new JLabel(messages.getString("Organizational_Unit_")), orgUnit,
				new JLabel(messages.getString("Organization_")), organization,
				new JLabel(messages.getString("Country_2_letters_")),
				countryCode }, messages.getString("Certificate"),
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			// sanitize turns every non-alphanumeric character into a space, so a value like
			// "A,B=C" becomes "A B C" and can't add extra name parts to the comma-separated
			// subject string built below.
			String commonNameClean = sanitize(commonName.getText());
			if (commonNameClean.trim().length() == 0) {
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("bad_value_Common_Name"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
				continue;
			}
			String orgUnitClean = sanitize(orgUnit.getText());
			if (orgUnitClean.trim().length() == 0) {
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("bad_value_Organizational_Unit"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
				continue;
			}
			String organizationClean = sanitize(organization.getText());
			if (organizationClean.trim().length() == 0) {
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("bad_value_Organization"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// The country must be exactly two characters after sanitising and trimming: "DE"
			// passes, "D" or "D E" fails.
			if (sanitize(countryCode.getText()).trim().length() != 2) {
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("bad_value_Country"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			} else {
				// Example: "Jane", "IT", "Acme", "DE" gives "cn=Jane, ou=IT, o=Acme, c=DE".
				String subjectString = "cn=" + commonNameClean + ", ou="
						+ orgUnitClean + ", o=" + organizationClean + ", c="
						+ sanitize(countryCode.getText());
				try {
					subject = new X509Principal(subjectString);
				} catch (Exception exc) {
					JOptionPane.showMessageDialog(mainFrame,
							messages.getString("Invalid_description"),
							messages.getString("Key_pair_generation"),
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				KeyGenDialog keyGenDialog = new KeyGenDialog(messages,
						mainFrame, subject);
				// The dialog writes the generated key into the shared keystore under the current
				// password.
				keyGenDialog.configureStore(keyStore, storePassword);
				keyGenDialog.validate();
				Dimension screenSize = Toolkit.getDefaultToolkit()
						.getScreenSize();
				Dimension frameSize = keyGenDialog.getSize();
				// The dialog size is clamped to the screen before centring, the same way the
				// constructor places the main window.
				if (frameSize.height > screenSize.height) {
					frameSize.height = screenSize.height;
				}
				if (frameSize.width > screenSize.width) {
					frameSize.width = screenSize.width;
				}
				keyGenDialog.setLocation(
						(screenSize.width - frameSize.width) / 2,
						(screenSize.height - frameSize.height) / 2);
				// Modal, so setVisible blocks until the dialog closes and isGenerated can be read
				// right after.
				keyGenDialog.setModal(true);
				keyGenDialog.setVisible(true);
				if (keyGenDialog.isGenerated()) {
					keyGenDialog.dispose();
					// The new key is written to disk at once; on failure saveKeyStore exits the
					// process with code 8.
					saveKeyStoreSilently();
					mainFrame.refreshCertificateList();
				} else {
					System.exit(-1);
				}
				// One successful generation ends the method; only cancelling the form reaches the
				// exit below.
				return;
			}
		}
		System.exit(-1);
	}

	/**
	 * The dm.input.folder system property overrides the folder holding the class root; every
	 * settings, lock and store file is resolved against this folder.
	 */
	private static File getInputFolder() {
		String location = System.getProperty("dm.input.folder");
		return location == null ? FileUtils
				.locateClassRoot(Manager.class)
				: new File(location);
	}

	public DownloadSettings getSettings() {
		return settings;
	}

	/**
	 * Writes the CRL hash configuration to crlHash.properties; a write failure is logged or shown
	 * and then ends the process with code 9.
	 */
	void saveCrlHashes() {
		try {
			CrlConfig.store(getInputFolder().toPath()
					.resolve("crlHash.properties"));
		} catch (IOException e) {
			if (serviceMode || mainFrame == null) {
				log.error("Saving CRL hash properties", e);
			} else {
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("Error_saving"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
			System.exit(9);
		}
	}

	/**
	 * Writes download.properties; an I/O error shows a dialog and exits with code 9.
	 */
	public void saveSettings() {
		try {
			settings.saveSettings(new File(getInputFolder(),
					"download.properties"));
			if (configOnly) {
				Socket restartSocket = null;
				try {
					try {
						// A null host means the loopback address; a failed connect means no
						// instance is listening, so the method returns quietly and the finally
						// block finds a null socket.
						restartSocket = new Socket((String) null, 10536);
					} catch (Exception e) {
						// no running instance to notify
						return;
					}
					// The running instance's control server reloads and rechecks the settings when
					// it reads this line.
					restartSocket.getOutputStream().write("config\n".getBytes());
				} finally {
					if (restartSocket != null) {
						try {
							restartSocket.close();
						} catch (Exception ex) {
						}
					}
				}
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainFrame,
					messages.getString("Error_saving"),
					messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
			System.exit(9);
		}
	}

	/**
	 * Examines the current configuration for errors, throwing an exception if
	 * invalid.
	 * 
	 * @param cfg
	 *            Current configuration to check.
	 * @throws Exception
	 *             Current configuration failed validation checks.
	 */
	public void checkSettings(DownloadSettings cfg) throws Exception {
		// Checks run in a fixed order and stop at the first failure, whose message names the
		// faulty setting; main and the "config" command apply a configuration only after this
		// returns.
		showInfo(messages.getString("Checking_settings_"));
		File folder = new File(cfg.logPath);
		// Each configured folder must already exist and be a directory; nothing is created here.
		if (!folder.exists() || !folder.isDirectory()) {
			throw new Exception(messages.getString("Invalid_log_path"));
		}
		folder = new File(cfg.outputPath);
		if (!folder.exists() || !folder.isDirectory()) {
			throw new Exception(messages.getString("Invalid_output_path"));
		}
		folder = new File(cfg.outputTiffPath);
		if (!folder.exists() || !folder.isDirectory()) {
			throw new Exception(messages.getString("Invalid_tiff_output_path"));
		}
		folder = new File(cfg.archivePath);
		if (!folder.exists() || !folder.isDirectory()) {
			throw new Exception(messages.getString("Invalid_zip_path"));
		}
		folder = new File(cfg.controllerArchivePath);
		if (!folder.exists() || !folder.isDirectory()) {
			throw new Exception(messages.getString("Invalid_archive_path"));
		}
		// The CMS and protocol folders are checked only when saving to them is enabled.
		if (cfg.saveCmsFiles) {
			folder = new File(cfg.cmsPath);
			if (!folder.exists() || !folder.isDirectory()) {
				throw new Exception(messages.getString("Invalid_cms_path"));
			}
		}
		if (cfg.saveSignatureVerificationProtocolCopy) {
			folder = new File(cfg.signatureVerificationProtocolPath);
			if (!folder.exists() || !folder.isDirectory()) {
				throw new Exception(messages.getString("Invalid_protocol_path"));
			}
		}
		folder = new File(cfg.crlSettings.crlPath);
		if (!folder.exists() || !folder.isDirectory()) {
			throw new Exception(messages.getString("Invalid_crl_path"));
		}

		try {
			// Throws NullPointerException for a null receiverId, which the catch below turns into
			// the invalid-ID message.
			cfg.receiverId.equals("Is it null?");
			// The ID must be exactly two integers separated by underscores: "123_45" passes, "123"
			// or "123_ab" fails, and since StringTokenizer merges runs of delimiters, "_12__34_"
			// passes as 12 and 34.
			StringTokenizer st = new StringTokenizer(cfg.receiverId, "_");
			if (st.countTokens() != 2) {
				throw new Exception();
			}
			Integer.parseInt(st.nextToken());
			Integer.parseInt(st.nextToken());
		} catch (Throwable e) {
			throw new Exception(messages.getString("Invalid_Receiver_ID"));
		}

		// verify proxy server settings
		if (cfg.useProxy) {
			try {
				// The proxy host must resolve and the port must be positive; either failure gives
				// the same proxy message.
				InetAddress.getByName(cfg.proxyAddress);
				if (cfg.proxyPort <= 0) {
					throw new Exception();
				}
			} catch (Throwable t) {
				throw new Exception(messages.getString("Invalid_proxy"));
			}
		}
		// Only systems not marked isHTTP exchange files through local folders, so only they need a
		// localPath and a certFolder directory.
		for (String name : cfg.keySet()) {
			Properties p = cfg.get(name);
			if (!"true".equals(p.getProperty("isHTTP"))) {
				File certificateFolder = new File(
						p.getProperty("localPath"));
				if (!certificateFolder.isDirectory()) {
					throw new Exception(
							messages.getString("Invalid_local_path"));
				}
				File certFolder = new File(
						p.getProperty("certFolder"));
				if (!certFolder.isDirectory()) {
					throw new Exception(
							messages.getString("Invalid_Certificate_folder"));
				}
			}
		}
		// Check CRL download server URLs
		Set<String> crlFileNames = new HashSet<String>();
		// Every CRL URL must parse, and each file name must be non-empty and unique, so two
		// entries both named "x.crl" are rejected.
		for (int i = 0; i < cfg.crlSettings.retrievalUrls.length; i++) {
			try {
				new URL(cfg.crlSettings.retrievalUrls[i]
						.getUrl()).getProtocol();
			} catch (Exception e) {
				throw new Exception(messages.getString("Invalid_crl_url"));
			}
			String crlFileName = cfg.crlSettings.retrievalUrls[i].getFileName();
			if (crlFileName.equals("")) {
				throw new Exception(
						messages.getString("CRL_file_name_must"));
			}
			if (crlFileNames.contains(crlFileName)) {
				throw new Exception(
						messages.getString("CRL_file_name_unique"));
			}
			crlFileNames.add(crlFileName);
		}
		try {
			if (!testMode) {
				// Mail check failures are mapped to messages: an unknown host, a bad address, or
				// failed automatic mail server discovery.
				cfg.mailSettings.checkMailSettings();
			}
		} catch (UnknownHostException e) {
			throw new Exception(messages.getString("Invalid_mail_server"));
		} catch (AddressException e) {
			throw new Exception(messages.getString("Invalid_mail_address"));
		} catch (NamingException e) {
			throw new Exception(messages
					.getString("Automatic_mail_server_discovery_failure"), e);
		}
		showInfo(messages.getString("Configuration_checks"));
	}

	/**
	 * Applies given configuration.
	 * 
	 * @param cfg
	 *            Configuration to apply.
	 */
	public void applySettings(DownloadSettings cfg) {
		// The title is refreshed on every call, even when nothing else changes.
		if (mainFrame != null && cfg.installationName != null) {
			mainFrame.setTitle(messages.getString("jLabel2_Text1") + " "
					+ cfg.installationName);
		}
		boolean archivePathChanged = false;
		// The first call has no previous settings and always counts as a path change, so the
		// archive panel is filled once at startup.
		if (settings == null
				|| !cfg.archivePath.equals(settings.archivePath)) {
			archivePathChanged = true;
		}
		// Stored before the thread starts, so getSettings inside it reads the new archive path.
		settings = cfg;
		if (!archivePathChanged) {
			return;
		}
		// The directory listing runs on its own thread so the caller is not blocked; its errors
		// are dropped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mainFrame != null) {
						mainFrame.archivePanel.loadDirectory(getSettings().archivePath);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Makes own certificate known to given endpoint.
	 * 
	 * @param connectionSettings
	 *            Endpoint settings.
	 * @param cfg
	 *            Current configuration.
	 */
	public void sendOwnCertificate(ExchangeRequest connectionSettings,
			DownloadSettings cfg) {
		X509Certificate cert = null;
		try {
			// Uses the certificate stored with the own key under alias ownKey; when there is none
			// the method returns without any message.
			cert = (X509Certificate) keyStore.getCertificate("ownKey");
		} catch (Exception ex) {
			throw new RuntimeException(
					messages.getString("Error_looking_up_own"));
		}
		if (cert == null) {
			return;
		}
		// File exchange writes the DER certificate as <receiverId>.cer into the exchange folder,
		// e.g. receiver "123_45" produces 123_45.cer.
		if (!connectionSettings.useHttp) {
			File f = new File(connectionSettings.exchangeFolder);
			f = new File(f, cfg.receiverId + ".cer");
			try {
				FileBytes.writeBytes(cert.getEncoded(), f);
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("Key_exchange"));
			} catch (Exception ex) {
				log.error("Saving certificate", ex);
				JOptionPane.showMessageDialog(mainFrame, ex.getMessage(),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
		} else {
			try {
				// HTTP exchange uploads the same file name through a downloader built for the
				// endpoint's configured server entry.
				Downloader d = DownloaderFactory.createDownloaderFromConfig(
						connectionSettings, cfg, servers.get(connectionSettings.serverName));
				d.uploadKey(cfg.receiverId + ".cer", cert.getEncoded());
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("Key_exchange"));
			} catch (DownloadException ex) {
				log.error("Communication exception: ", ex.getMessage());
				JOptionPane.showMessageDialog(mainFrame, ex.getMessage(),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex) {
				log.error("Exchanging keys", ex);
				JOptionPane.showMessageDialog(mainFrame, ex.getMessage(),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Exits on failure and shows a dialog only outside service mode.
	 */
	private static void persistKeyStore() {
		saveKeyStore(true, false);
	}

	/**
	 * Passes forceDialog true, so a save error still shows a dialog in service mode whenever a
	 * window exists.
	 */
	public static void saveKeyStoreSilently() {
		saveKeyStore(true, true);
	}

	/**
	 * Writes the keystore with the current password, then saves the attribute certificate store,
	 * then refreshes the window's certificate list.
	 */
	public static void saveKeyStore(boolean exitOnError, boolean forceDialog) {
		try {
			FileOutputStream keyStoreWriter = new FileOutputStream(
					keyStoreFile);
			try {
				keyStore.store(keyStoreWriter, storePassword);
				keyStoreWriter.flush();
			} finally {
				StreamUtils.closeAll(keyStoreWriter);
			}
			attributeCertStore.save();
			if (mainFrame != null) {
				mainFrame.refreshCertificateList();
			}
		} catch (Exception ex) {
			log.error("Saving keystore", ex);
			// A dialog needs a window and either non-service mode or forceDialog.
			if ((!serviceMode || forceDialog) && mainFrame != null) {
				JOptionPane.showMessageDialog(mainFrame,
						messages.getString("Error_saving_KeyStore"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
			// Callers choose between ending the process with code 8 and getting the failure back
			// as a RuntimeException.
			if (exitOnError) {
				System.exit(8);
			} else {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Replaces all non-alphanumeric characters in the given string with spaces
	 * and returns the sanitized string.
	 * 
	 * @param source
	 *            String to sanitize.
	 * @return Sanitized string.
	 */
	private static String sanitize(String source) {
		// Works on a copy of the characters, so the length stays the same;
		// Character.isLetterOrDigit keeps accented letters such as "ü".
		char[] array = source.toCharArray();
		for (int i = 0, length = array.length; i < length; i++) {
			if (!Character.isLetterOrDigit(array[i])) {
				array[i] = ' ';
			}
		}
		return new String(array);
	}

	/**
	 * Returns false only when the sleeping thread is interrupted, which makes the worker loop
	 * stop; the Ready status is restored either way.
	 */
	private static boolean sleepWithStatus(long ms) {
		showStatus(messages.getString("frame_Status_Sleeping"));
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		} finally {
			showStatus(messages.getString("frame_Status_Ready"));
		}

	}

	private static Calendar toCalendar(long timestamp) {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(timestamp);
		return c;
	}

	/**
	 * Nothing runs without an ownKey entry. Because && binds tighter than ||, an error retry runs
	 * even on days the schedule is inactive: with a 10-minute retry, errors last time and a check
	 * at 12:00, a poll just after 12:10 starts a cycle.
	 */
	private boolean shouldRunCheck(long now, long lastCheckTime,
			boolean anyErrors) {
		return hasOwnKey() && (
				isForcedIntervalDue(now, lastCheckTime, anyErrors) || 
				settings.scheduleSettings.isActiveOn(toCalendar(now)) && 
				(isIntervalDue(now, lastCheckTime) || isWithinWindow(now, lastCheckTime)));
	}

	private boolean hasOwnKey() {
		try {
			// A keystore error counts as no key, which stops scheduled cycles.
			return keyStore.isKeyEntry("ownKey");
		} catch (KeyStoreException e) {
			return false;
		}
	}

	/**
	 * Builds today's date at the configured daily minute, e.g. 390 minutes gives 06:30:00, and is
	 * true when that moment lies strictly after the last check and before now. A cycle that ran
	 * last night at 23:00 makes a poll at 06:30:03 due.
	 */
	private boolean isWithinWindow(long now, long lastCheckTime) {
		if (settings.scheduleSettings.isDailyRunEnabled()) {
			Calendar scheduledTime = new GregorianCalendar();
			scheduledTime.set(Calendar.HOUR_OF_DAY,
					settings.scheduleSettings.getDailyRunMinutes() / 60);
			scheduledTime.set(Calendar.MINUTE,
					settings.scheduleSettings.getDailyRunMinutes() % 60);
			scheduledTime.set(Calendar.SECOND, 0);
			// check if the scheduled time passed since the last check
			return scheduledTime.after(toCalendar(lastCheckTime))
					&& scheduledTime.before(toCalendar(now));
		}
		return false;
	}

	/**
	 * Example: a 60-minute interval and a last check at 10:00 make every poll after 11:00 due,
	 * until a run moves lastCheckTime.
	 */
	private boolean isIntervalDue(long now, long lastCheckTime) {
		return settings.scheduleSettings.isIntervalEnabled()
				&& now > lastCheckTime
						+ TimeUnit.MINUTES.toMillis(settings.scheduleSettings
								.getIntervalMinutes());
	}

	/**
	 * Applies only when the previous cycle reported errors and retries are enabled; it uses the
	 * retry interval instead of the normal one.
	 */
	private boolean isForcedIntervalDue(long now, long lastCheckTime,
			boolean anyErrors) {
		return anyErrors && settings.scheduleSettings.isRetryEnabled()
				&& now > lastCheckTime
						+ TimeUnit.MINUTES.toMillis(settings.scheduleSettings
								.getRetryIntervalMinutes());
	}

	private void startBackgroundTasks() {
		Thread worker = new Thread(new Runnable() {

			@Override
			public void run() {
				// Starting at the launch time means the first interval-based run waits one full
				// interval.
				long lastCheckTime = System.currentTimeMillis();
				boolean anyErrors = false;
				while (!exitRequested) {
					if (!sleepWithStatus(pollIntervalMs)) {
						break;
					}
					long now = System.currentTimeMillis();
					if (shouldRunCheck(now, lastCheckTime, anyErrors)) {
						try {
							// A false result or any exception marks the cycle as failed, which
							// makes the retry interval apply next time.
							anyErrors = !runDownloadCycle();
						} catch (Exception ex) {
							anyErrors = true;
						}
						// Records the poll time taken before the cycle, not the end time, so a
						// long cycle doesn't push the next interval back.
						lastCheckTime = now;
					}
				}
			}
		});
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
		// The control server gets the worker so a "stop" command can wait for it to finish.
		startControlServer(worker);
	}

	/**
	 * Listens on loopback port 10536 and reads one command line per connection: "stop" waits for
	 * the worker and exits with code 0, "config" reloads the settings, and any other line just
	 * closes the connection.
	 */
	private void startControlServer(final Thread worker) {
		Thread controlServerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ServerSocket controlSocket = null;
				try {
					// Binding fails if another process holds the port; the outer catch then ends
					// this thread quietly while the worker keeps running.
					controlSocket = new ServerSocket(10536, 50, InetAddress.getLoopbackAddress());
					Socket s = null;
					while ((s = controlSocket.accept()) != null) {
						String command = new BufferedReader(
								new InputStreamReader(s.getInputStream()))
								.readLine();
						if ("stop".equals(command)) {
							// stop the process
							log.info("Stop command received");
							// stop the thread
							exitRequested = true;
							// wait for thread to exit
							worker.join();
							// ensure that the client has been notified, then
							// close it
							s.getOutputStream().write("stopped\n".getBytes());
							s.close();
							// close this socket
							controlSocket.close();
							// and exit
							System.exit(0);
						} else if ("config".equals(command)) {
							FileInputStream in = null;
							try {
								setControlsEnabled(false);
								DownloadSettings cfg = new DownloadSettings();
								Manager.showStatus(messages
										.getString("frame_Status_Loading_settings"));
								File file = new File(getInputFolder(),
										"download.properties");
								// No window means console-style loading, the same flag main passes
								// as consoleMode.
								cfg.loadSettings(file, mainFrame == null);
								showStatus(messages
										.getString("Checking_settings_"));
								// An invalid file is only logged; the settings already in use stay
								// in force.
								checkSettings(cfg);
								applySettings(cfg);
								Properties props = new Properties();
								in = new FileInputStream(file);
								props.load(in);
								// The password is read again from the raw properties so a changed
								// stored password takes effect without a restart.
								if (Boolean.parseBoolean(props
										.getProperty("dontAskPasswd"))) {
									storePassword = props.getProperty(
											"storePassword").toCharArray();
								}
								showStatus(messages
										.getString("frame_Status_Loading_crls"));
								// A new CRL checker replaces the old one, so later cycles use the
								// new CRL settings.
								crlChecker = new CrlDownloader(
										cfg.crlSettings, keyStore);
								showStatus(messages
										.getString("frame_Status_Ready"));
							} catch (Throwable t) {
								log.error("Updating configuration", t);
							} finally {
								StreamUtils.closeAll(in);
								// Controls are turned back on in the finally block even when
								// reloading fails.
								setControlsEnabled(true);
							}
						}
						s.close();
					}
				} catch (Exception e) {
				} finally {
					if (controlSocket != null) {
						try {
							controlSocket.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
		});
		// Daemon, so this thread never keeps the process alive on its own.
		controlServerThread.setDaemon(true);
		controlServerThread.start();
	}

	@SneakyThrows
	public ZipArchive prepareZipDownload(File source) {
		// Copies a local package into a new folder archivePath/tempDir/<millis>_<name without its
		// last four characters>, e.g. "123_INV.zip" goes to "<millis>_123_INV"; the name is
		// expected to end in a four-character extension.
		File archiveFolder = new File(settings.archivePath, "tempDir");
		File folder = new File(archiveFolder,
				"" + System.currentTimeMillis() + "_"
						+ source.getName().substring(0,
								source.getName().length() - 4).trim());
		// mkdirs fails when the folder already exists, so the millisecond prefix keeps repeated
		// opens of the same file apart.
		if (!folder.mkdirs()) {
			throw new IOException(
					"Can't create temporary folder for zip download");
		}
		File file = new File(folder, source.getName());
		log.debug("Opening file: '{}'", source.getName());
		java.nio.file.Files.copy(source.toPath(), file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The second argument is the name after the first underscore, e.g. "123_INV.zip" gives
		// "INV.zip".
		return new ZipArchive(file, source.getName().substring(
				source.getName().indexOf("_") + 1));
	}

	/**
	 * Runs a complete check and download cycle. Downloaded packages will be
	 * verified, decoded, exported and possibly printed.
	 * 
	 * @return true if all packages were downloaded and processed
	 *         successfully and no errors occurred during the download cycle.
	 */
	@SneakyThrows
	public synchronized boolean runDownloadCycle() {
		// A new cache per cycle means a verified gateway result is reused only for packages in the
		// same cycle; synchronized keeps cycles and direct processZip calls from overlapping.
		signatureCache = new HashMap<CertificateKey, String>();
		boolean noErrors = true;
		Manager.showStatus(messages.getString("frame_Status_Working"));
		Manager.showInfo(messages.getString("Checking_for_fresh_crls"));
		DownloadSettings cfg = getSettings();
		// If CRLs can't be refreshed nothing is downloaded; the thrown exception counts the cycle
		// as failed in the worker.
		if (!crlChecker.updateExpired(new Date())) {
			Manager.showError(messages.getString("Download_all_crls_failed"));
			errorReporter.sendNotification(cfg.mailSettings,
					messages.getString("Download_all_crls_failed"));
			throw new Exception("Download aborted");
		}
		// map of downloaders used for packages and delete confirmations sent
		// back to host
		HashMap<String, Downloader> downloaders = new HashMap<String, Downloader>();
		try {
			for (String systemName : cfg.keySet()) {
				try {
					Properties systemConfig = cfg.get(systemName);
					Manager.showInfo(MessageFormat.format(
							messages.getString("Checking_not_finished_"),
							systemName));
					// Names of packages already processed whose acknowledgement failed in an
					// earlier cycle.
					Set<String> filesToDelete = listPendingDeletes(cfg,
							systemName);
					if (filesToDelete == null) {
						noErrors = false;
						Manager.showError(MessageFormat.format(
								messages.getString("Error_checking_abort_"),
								systemName));
					} else {
						Manager.showInfo(messages
								.getString("Downloading_from")
								+ systemName);
						if (!downloaders.containsKey(systemName)) {
							downloaders.put(systemName,
									DownloaderFactory
											.createDownloader(cfg, systemName, servers.get(systemName)));
						}
						Downloader downloader = downloaders.get(systemName);
						for (String packageName : downloader.list()) {
							// A package with a pending marker is only acknowledged, not processed
							// again.
							if (filesToDelete.contains(packageName)) {
								try {
									acknowledgeDeletion(cfg, systemName,
											downloader, packageName);
								} catch (Exception e) {
									log.error(
											"Transfering delete for '{}'", packageName, e);
									noErrors = false;
									Manager.showError(messages
											.getString("Transfer_failed"));
								}
							} else {
								Manager.showInfo(messages
										.getString("Processing_batch")
										+ " " + packageName);
								// The millisecond prefix keeps reports and saved zips from
								// repeated downloads of the same package apart.
								String realName = "" + System.currentTimeMillis()
										+ "_";
								File reportFile = new File(cfg.archivePath,
										realName + packageName + ".txt");
								// Autoflush is on, so report lines reach the file even if
								// processing fails midway.
								PrintWriter report = new PrintWriter(
										new FileOutputStream(reportFile), true);
								report.println("Report timestamp: "
										+ new Date().toString());
								report.println("Package name: " + packageName);
								report.println("Downloaded from: " + systemName
										+ "("
										+ systemConfig.getProperty("url")
										+ ")");
								ZipArchive archive = null;
								boolean failed = false, deleteFailed = false;
								try {
									// download fileset from server
									archive = downloadFileset(downloader,
											packageName, cfg.archivePath);
									// run additional processing
									processZip(archive, report, cfg, realName
											+ packageName, systemConfig, false);
									// if that goes well, tell
									// downloader that we've done processing
									log.debug("Uploading dele file");
									try {
										// The acknowledgement is sent only after processing
										// succeeds, so a failed package stays on the server for
										// the next cycle.
										sendDeleteAck(downloader, packageName);
									} catch (Exception e) {
										// if that goes wrong, remember to
										// resend the acknowledgement next time
										try {
											// A one-byte marker named after the package under
											// notFinished/<system> makes the next cycle resend the
											// acknowledgement instead of processing the package
											// again.
											File deleteDir = new File(new File(
													cfg.archivePath,
													DownloadSettings.notFinishedFolder),
													systemName);
											deleteDir.mkdirs();
											if (!deleteDir.exists()
													|| !deleteDir.isDirectory()) {
												throw new Exception(
														"Failed to create dir");
											}
											File deleFile = new File(
													deleteDir, packageName);
											FileOutputStream deleOut = new FileOutputStream(
													deleFile);
											deleOut.write(new byte[1]);
											deleOut.close();
											deleteFailed = true;
										} catch (Throwable t) {
											log.error(
													"Saving not transfered dele for '{}'", packageName, t);
										}
										// Rethrowing marks this package as failed, but
										// deleteFailed still lets its report and hook script run,
										// because processing itself succeeded.
										throw e;
									}
									report
											.println("Files exported successfully.");
									Manager.showInfo(messages
											.getString("Job_complete_"));
									log.info("Job completed succesfully");
								} catch (DownloadException ex) {
									failed = true;
									noErrors = false;
									// Uses the cause's message because the DownloadException's own
									// message goes to the window and log.
									report.println("Error encountered: "
											+ ex.getCause().getMessage());
									String message = messages
											.getString("Batch_processing")
											+ " "
											+ ex.getMessage();
									Manager.showError(message);
									log.error(message);
									errorReporter.reportException(
											cfg.mailSettings, ex);
								} catch (Exception ex) {
									failed = true;
									noErrors = false;
									// An unsupported algorithm gets its own message naming the
									// algorithm instead of the generic batch error.
									if (ex instanceof UnsupportedAlgorithmException) {
										String message = String
												.format(messages
														.getString("Error_unsupported_algorithm"),
														((UnsupportedAlgorithmException) ex)
																.getAlgorithm());
										report.println(message);
										Manager.showError(message);
									} else {
										report.println("Error encountered: "
												+ ex.getMessage());
										Manager.showError(messages
												.getString("Batch_processing")
												+ " " + ex.getMessage());
									}
									log.error(
											"Batch processing for '{}.zip'",
											packageName, ex);
									errorReporter.reportException(
											cfg.mailSettings, ex);
								} finally {
									report.close();
									if (archive != null) {
										// The report is stored with the archive and the hook
										// script runs only when processing succeeded, including
										// when just the acknowledgement failed.
										if (!failed || deleteFailed) {
											try {
												// store a copy with saved
												// archive
												archive.saveDocument(reportFile);
											} catch (Exception ex) {
												log.error(
														"Saving processing report",
														ex);
											}
											runHookScript(archive
													.getWrittenFiles());
										}
										// The archive is closed and its temporary folder removed
										// whether or not processing succeeded.
										try {
											archive.close();
											// remove the temporary folder
											if (!archive.deleteFolder()) {
												Manager.showError(messages
														.getString("Zip_temporary_files_delete_error"));
											}
										} catch (Exception ignored) {
										}
									}
									// The report file is also deleted here when saveZipFiles is
									// off.
									if (!cfg.saveZipFiles) {
										// report is kept only when zip files
										// are saved
										reportFile.delete();
									}
								}
							}
						}
						Manager.showInfo(messages.getString("Finished"));
					}
				} catch (DownloadException download) {
					String msg = messages.getString("Error_encountered_")
							+ download.getMessage();
					Manager.showError(msg);
					log.error(msg);
					errorReporter.reportException(cfg.mailSettings, download);
					noErrors = false;
				} catch (Exception ex) {
					Manager.showError(messages.getString("Error_encountered_")
							+ ex.getMessage());
					log.error("Error encountered", ex);
					errorReporter.reportException(cfg.mailSettings, ex);
					noErrors = false;
				}
			}
		} catch (Exception ex) {
			Manager.showError(messages.getString("Error_encountered_")
					+ ex.getMessage());
			log.error("Error encountered", ex);
			errorReporter.reportException(cfg.mailSettings, ex);
			noErrors = false;
		} catch (Error err) {
			Manager.showError(MessageFormat.format(
					messages.getString("Exceptional_error_"), err.getMessage()));
			log.error("Exceptional error has occured", err);
			errorReporter.reportException(cfg.mailSettings, err);
			noErrors = false;
		} finally {
			try {
				if (mainFrame != null) {
					// The archive panel is refreshed after every cycle, successful or not.
					mainFrame.archivePanel.loadDirectory(cfg.archivePath);
				}
			} catch (Exception ex) {
			}
		}
		return noErrors;
	}

	/**
	 * The marker file is removed only after the acknowledgement was sent, because a send failure
	 * propagates before the delete.
	 */
	private static void acknowledgeDeletion(DownloadSettings cfg,
			String systemName, Downloader downloader, String packageName) {
		Manager.showInfo(MessageFormat.format(
				messages.getString("Finish_transfer_"), packageName));
		sendDeleteAck(downloader, packageName);
		Manager.showInfo(messages.getString("Transfer_succeeded"));
		try {
			File deleteDir = new File(new File(cfg.archivePath,
					DownloadSettings.notFinishedFolder), systemName);
			File todel = new File(deleteDir, packageName);
			todel.delete();
		} catch (Throwable t) {
			log.error("Deleting file '{}'", packageName, t);
		}
	}

	/**
	 * Returns the marker file names for the system; a missing folder lists as null and gives an
	 * empty set.
	 */
	private static Set<String> listPendingDeletes(DownloadSettings cfg,
			String systemName) {
		Set<String> result = new HashSet<String>();
		try {
			File notFinished = new File(cfg.archivePath,
					DownloadSettings.notFinishedFolder);
			File deleteDir = new File(notFinished, systemName);
			String[] deleteFilesInfo = deleteDir.list();
			if ((deleteFilesInfo != null) && (deleteFilesInfo.length > 0)) {
				for (int i = 0; i < deleteFilesInfo.length; i++) {
					result.add(deleteFilesInfo[i]);
				}
			}
		} catch (Exception e) {
			log.error("Listing dele filrs", e);
		}
		return result;
	}

	/**
	 * Properties come from a hash table, so key order in the report is not fixed.
	 */
	private void writeProperties(Properties p, PrintWriter report) {
		report.println("-- listing properties --");
		Enumeration em = p.keys();
		while (em.hasMoreElements()) {
			String item = (String) em.nextElement();
			String val = p.getProperty(item);
			report.println(item + "=" + val);
		}
	}

	/**
	 * Processes zip file content, recording any relevant information to the
	 * provided report and performing necessary operations on the package,
	 * possibly decoding and verifying the included signature data and printing
	 * out TIFF files.
	 * 
	 * @param archive
	 *            Package to process.
	 * @param report
	 *            Report file to use for logging.
	 * @param cfg
	 *            Current application configuration.
	 * @param realName
	 *            Original name to associate with this package.
	 * @param systemConfig
	 *            Properties describing the origin system.
	 * @param testPrinting
	 *            true to ask for confirmation before printing TIFF files.
	 */
	@SneakyThrows
	public synchronized void processZip(ZipArchive archive, PrintWriter report,
			DownloadSettings cfg, String realName, Properties systemConfig,
			boolean testPrinting) throws UnsupportedAlgorithmException, DownloadException {
		// Reads and records the manifest first; any manifest failure becomes the
		// Absent_or_malformed error, so nothing is exported from such a package.
		log.info("Processing zip '{}'", realName);
		Properties manifest = null;
		try {
			log.debug("Listing manifest content");
			manifest = archive.getManifest();
			report.println("Manifest content:");
			writeProperties(manifest, report);
			report.println("-- end listing properties --");
		} catch (Exception ex) {
			log.error("Listing manifest content", ex);
			throw new Exception(messages.getString("Absent_or_malformed"));
		}

		ExportType type = archive.getType();
		Manager.showInfo(
				messages.getString(type == ExportType.REPORTS ? "Processing_reports"
						: "Processing_document_s")
						+ manifest.getProperty("SenderName")
						+ "("
						+ manifest.getProperty("SenderID") + ")");
		// The zip copy is saved before any signature check, so packages that later fail
		// verification are kept as well.
		if (cfg.saveZipFiles) {
			log.info("Saving zip file");
			archive.saveArchive(new File(cfg.archivePath, realName + ".zip"));
		}
		// Only the exact lowercase value "true" marks the archive as encrypted.
		if (manifest.getProperty("Encrypted", "false").equals("true")) {
			archive.setEncrypted(true);
		}
		switch (type) {
		case REPORTS:
			log.info("Saving output files");
			exportReports(archive, cfg);
			break;
		// For documents the gateway signature is checked before export and printing, so a
		// verification failure stops both.
		case DOCUMENTS:
			log.info("Checking gateway signature");
			verifyGatewaySignature(systemConfig, archive, cfg, report);
			log.info("Saving output files");
			exportOutputs(archive, cfg);
			printTiffs(archive, testPrinting, manifest);
			break;
		// Other package types export nothing but are still extracted below.
		default:
			break;
		}
		Manager.showInfo(messages.getString("Saving_archive"));
		log.info("Saving archive content");
		// Extraction runs last, after exports and printing.
		archive.extractFiles();
	}

	@SneakyThrows
	private void verifyGatewaySignature(Properties systemConfig,
			ZipArchive archive, DownloadSettings cfg, PrintWriter report) {
		Properties manifest = archive.getManifest();
		// Packages without a CMS flag or CMS manifest entry are processed without any signature
		// check; only an info line notes this.
		if (!archive.hasFlag(AttachmentTypes.FLAG_CMS)
				|| manifest.getProperty("CMS") == null) {
			Manager.showInfo("No cms was found. Processing anyway");
			return;
		}
		// Resolves the gateway certificate named in the manifest and makes sure its attribute
		// certificate is stored.
		X509Certificate gatewayCertificate = fetchGatewayCertificate(cfg,
				systemConfig, manifest.getProperty("GatewayCertificate"),
				manifest.getProperty("AttributeFile"));
		if (gatewayCertificate == null) {
			throw new Exception(messages.getString("Gateway_certificate"));
		}
		report.println("Gateway certificate details:");
		report.println("Serial Number: "
				+ gatewayCertificate.getSerialNumber().toString(16));
		report.println("Issued by: "
				+ CertificateWrapper.fixUmlauts(gatewayCertificate
						.getIssuerDN().getName()));
		report.println("Name: "
				+ CertificateWrapper.fixUmlauts(gatewayCertificate
						.getSubjectDN().getName()));
		// try to use signing time from cms
		Date signingTime = new Date();
		SignerInformation signer = null;
		if (archive.hasFlag(AttachmentTypes.FLAG_CMS)
				&& manifest.getProperty("CMS") != null) {
			byte[] cms = archive.getEntryContent(manifest.getProperty("CMS"));
			CMSSignedData cmsData = null;
			try {
				cmsData = new CMSSignedData(cms);
			} catch (CMSException e) {
				throw new Exception(messages.getString("Invalid_cms"), e);
			}
			SignerInformationStore signers = cmsData.getSignerInfos();
			if (signers.size() == 0) {
				throw new Exception(messages.getString("Invalid_cms_no_signer"));
			}
			// Only the first signer is checked.
			signer = (SignerInformation) signers.getSigners().iterator().next();
			// Warns about digest or signature algorithms past their cutoff date without stopping
			// processing.
			warnExpiredAlgorithms(signer.getDigestAlgOID(),
					signer.getEncryptionAlgOID(),
					gatewayCertificate.getPublicKey(), report);
			report.println("CMS hash algorithm: "
					+ AlgorithmNames.getName(signer.getDigestAlgOID()));
			// CMS includes message digest, so validate it
			AttributeTable attributes = signer.getSignedAttributes();
			if (attributes != null) {
				// check that CMS contents match recorded hash
				Attribute messageDigest = attributes
						.get(CMSAttributes.messageDigest);
				if (messageDigest != null) {
					byte[] cmsHash = ASN1OctetString.getInstance(
							messageDigest.getAttrValues().getObjectAt(0))
							.getOctets();
					report.println("CMS content hash:\n" + formatHex(cmsHash));
					// Recomputes the digest of the signed content with the signer's digest
					// algorithm and compares it to the signed messageDigest attribute; a mismatch
					// fails the package.
					MessageDigest cmsDigest = MessageDigest.getInstance(AlgorithmNames.getName(signer
							.getDigestAlgOID()));
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					cmsData.getSignedContent().write(output);
					output.close();
					byte[] cmsComputed = cmsDigest.digest(output.toByteArray());
					report.println("CMS content computed hash:\n"
							+ formatHex(cmsComputed));
					if (!MessageDigest.isEqual(cmsHash, cmsComputed)) {
						String message = "CMS content hash doesn't match computed hash";
						report.println(message);
						throw new Exception(message);
					}
					report
							.println("CMS content hash matches computed hash");
				}
				Attribute signingTimeAttribute = attributes
						.get(CMSAttributes.signingTime);
				if (signingTimeAttribute != null) {
					try {
						signingTime = Time.getInstance(
								signingTimeAttribute.getAttrValues()
										.getObjectAt(0)).getDate();
					} catch (Exception e) {
						throw new Exception(
								messages.getString("Error_decoding_signing_time"),
								e);
					}
				}
			}
		}
		// without a cache, check validity of certificate and attribute cert
		// directly
		if (signatureCache == null) {
			if (!verifyCertificate(gatewayCertificate, report, manifest
					.getProperty("AttributeFile"), signingTime)) {
				throw new Exception(
						messages.getString("Invalid_gateway_certificate"));
			}
		} else {
			CertificateWrapper attr = null;
			String alias = attributeCertStore
					.findAlias(gatewayCertificate);
			if (alias != null) {
				attr = attributeCertStore.getCertificate(alias);
			}
			// The cache key is the gateway certificate together with its attribute certificate, so
			// a new attribute certificate forces fresh validation.
			CertificateKey key = new CertificateKey(gatewayCertificate, attr);
			String verification = signatureCache.get(key);
			if (verification != null) {
				// copy cached result
				report.write(verification);
			} else {
				// Validation output goes to a buffer so it can be copied into the report and, when
				// valid, cached as text for later packages.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintWriter secondary = new PrintWriter(out, true);
				boolean valid = false;
				try {
					valid = verifyCertificate(gatewayCertificate, secondary,
							manifest.getProperty("AttributeFile"), signingTime);
					if (!valid) {
						throw new Exception(
								messages.getString("Invalid_gateway_certificate"));
					}
				} finally {
					secondary.flush();
					String result = new String(out.toByteArray());
					report.write(result);
					if (valid) {
						// Only valid results are cached; a failure is validated again for the next
						// package.
						signatureCache.put(key, result);
					}
				}
			}
		}
		if (signer != null) {
			// check validity of signature
			report.print("CMS content signature validation result: ");
			boolean verified = false;
			try {
				// Verifies the signer's signature with the gateway certificate through the BC
				// provider; an exception and a false result both fail the package, with different
				// messages.
				verified = signer.verify(gatewayCertificate, "BC");
			} catch (Exception verificationException) {
				report.println("Failure");
				throw new Exception(messages
						.getString("CMS_signature_verification_failed"),
						verificationException);
			}
			if (!verified) {
				report.println("Failure");
				throw new Exception(
						messages.getString("Invalid_cms_signature"));
			}
			report.println("Success");
			Manager.showInfo(messages.getString("Valid_cms_signature"));
			report.println();
			AttributeTable unsignedAttributes = signer
					.getUnsignedAttributes();
			// The unsigned attribute at this OID is decoded as a time-stamp token covering the
			// signature.
			if (unsignedAttributes != null
					&& unsignedAttributes
							.get(new DERObjectIdentifier(
									"1.2.840.113549.1.9.16.2.14")) != null) {
				// check validity of time stamp
				Manager.showInfo(messages.getString("Timestamp_found_in_CMS"));
				report.println("CMS contains timestamp token");
				Attribute timeStampAttribute = unsignedAttributes
						.get(new DERObjectIdentifier(
								"1.2.840.113549.1.9.16.2.14"));
				TimeStampToken token = new TimeStampToken(new CMSSignedData(
						ContentInfo.getInstance(timeStampAttribute
								.getAttrValues().getObjectAt(0))));
				TimeStampTokenInfo info = token.getTimeStampInfo();
				MessageDigest digest = MessageDigest.getInstance(AlgorithmNames.getName(info
						.getMessageImprintAlgOID()));
				boolean failure = true;
				// The token's message imprint must equal the hash of the signature bytes, computed
				// with the token's own imprint algorithm.
				byte[] calculatedHash = digest.digest(signer.getSignature());
				byte[] storedHash = info.getMessageImprintDigest();
				if (!MessageDigest.isEqual(calculatedHash, storedHash)) {
					report
							.println("Hash of signature doesn't match timestamp token's message imprint");
					throw new Exception(
							"Hash of signature doesn't match timestamp token's message imprint");
				}
				report
						.println("Hash of signature matches timestamp token's message imprint");
				// check signature in timestamp token
				Collection<?> tsCerts = token.getCertificatesAndCRLs(
						"Collection", "BC")
						.getCertificates(token.getSID());
				X509Certificate tsCert = null;
				Iterator<?> it = tsCerts.iterator();
				// Every certificate in the token that matches its signer ID is tried; the last one
				// that validates becomes tsCert, and if none does the package fails.
				while (it.hasNext()) {
					X509Certificate check = (X509Certificate) it.next();
					try {
						token.validate(check, "BC");
						failure = false;
						tsCert = check;
					} catch (Throwable ignored) {
					}
				}
				Manager.showInfo(messages
						.getString("Verifying_timestamp_signature"));
				report.print("Verifying timestamp token signature: ");
				if (failure) {
					report.println("Invalid");
					throw new Exception(
							messages
									.getString("Error_invalid_timestamp_signature"));
				}
				report.println("Valid");
				// check validity of timestamp certificate
				Manager.showInfo(messages
						.getString("Verifying_timestamp_certificate"));
				report.println("Verifying timestamp certificate");
				if (tsCert != null) {
					// The time-stamp certificate is validated at the token's generation time, not
					// at the signing time.
					if (!createVerifier().validateCertificate(report,
							tsCert, getAttributeCertificates(tsCert),
							info.getGenTime(), true)) {
						throw new Exception(
								messages
										.getString("Error_invalid_timestamp_certificate"));
					}
				}
			}
		}
	}

	private void warnExpiredAlgorithms(String digestOid,
			String signatureOid, PublicKey publicKey, PrintWriter report)
			throws UnsupportedAlgorithmException {
		// Checks run unless system property SigG.strict is set to something other than "true";
		// when unset, the default "true" turns them on.
		if (Boolean.valueOf(System.getProperty("SigG.strict", "true"))) {
			boolean show = false;
			StringBuilder message = new StringBuilder(
					messages.getString("Warning_expired_algorithm_header"));

			// Each expired algorithm adds a line to one combined warning, which is shown and
			// written to the report but never thrown.
			Date algorithmDate = AlgorithmDates.getAlgorithmDate(digestOid);
			if (isExpiring(algorithmDate)) {
				message.append('\n');
				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
				message.append(String.format(messages
						.getString("Warning_expired_algorithm"), AlgorithmNames.getName(digestOid),
						format.format(algorithmDate.getTime())));
				show = true;
			}
			// The signature cutoff depends on the algorithm and the public key, so the warning
			// names the key type and size.
			algorithmDate = CertificateExpiry.getExpiryDate(signatureOid, publicKey);
			if (isExpiring(algorithmDate)) {
				message.append('\n');
				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
				message.append(String.format(messages
						.getString("Warning_expired_algorithm"),
						describeKey(publicKey), format.format(algorithmDate
								.getTime())));
				show = true;
			}
			if (show) {
				String warning = message.toString();
				Manager.showInfo(warning);
				report.println(warning);
			}
		}
	}

	/**
	 * Reports sizes rounded up to an even bit count: a 2047-bit RSA modulus shows as "RSA 2048",
	 * and DSA shows P and Q sizes such as "DSA 1024/160".
	 */
	private static String describeKey(PublicKey publicKey) {
		if (publicKey instanceof RSAPublicKey) {
			RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
			int width = rsaKey.getModulus().toString(2).length();
			if (width % 2 == 1) {
				width++;
			}
			return "RSA " + width;
		}
		if (publicKey instanceof DSAPublicKey) {
			DSAPublicKey dsaKey = (DSAPublicKey) publicKey;
			int width = dsaKey.getParams().getP().toString(2).length();
			if (width % 2 == 1) {
				width++;
			}
			int width2 = dsaKey.getParams().getQ().toString(2).length();
			if (width2 % 2 == 1) {
				width2++;
			}
			return "DSA " + width + '/' + width2;
		}
		if (publicKey instanceof ECPublicKey) {
			ECPublicKey eccKey = (ECPublicKey) publicKey;
			// EC keys report the bit length of the curve order, e.g. "ECC 256".
			return "ECC " + eccKey.getParams().getOrder().bitLength();
		}
		// Other key types report only the algorithm name.
		return publicKey.getAlgorithm();
	}

	/**
	 * True from the day after the cutoff onward: a cutoff at midnight of day D starts warnings at
	 * midnight of day D+1.
	 */
	private static boolean isExpiring(Date algorithmDate) {
		Calendar date = new GregorianCalendar();
		date.setTime(algorithmDate);
		date.add(Calendar.DAY_OF_MONTH, 1);
		return Calendar.getInstance().compareTo(date) >= 0;
	}

	/**
	 * Decrypts the given data using this user's private key, returning the
	 * resulting buffer.
	 * 
	 * @param fileName
	 *            Name of current operation, used in error messages.
	 * @param data
	 *            Data to decrypt.
	 * @return Decrypted data.
	 */
	@SneakyThrows
	public static byte[] decryptFile(String fileName, byte[] data) {
		try {
			// Uses the own key stored under alias ownKey with the keystore password.
			return decryptWithKey(keyStore.getKey("ownKey", storePassword), data);
		} catch (GeneralSecurityException e) {
			log.error("Decrypting file '{}'", fileName, e);
			Manager.showError(messages.getString("Error_decrypting_file")
					+ fileName + ": " + e.getMessage());
			// Failures are shown and logged here and then passed on, so the caller still sees the
			// error.
			throw e;
		}

	}

	/**
	 * Decrypts the given data using the specified key, returning the resulting
	 * data.
	 * 
	 * @param key
	 *            Key to use for decryption.
	 * @param data
	 *            Encrypted data.
	 * @return Decrypted data.
	 * @throws GeneralSecurityException
	 */
	public static byte[] decryptWithKey(Key key, byte[] data)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// The first bytes hold the RSA-encrypted session key, one modulus length long: (bits + 7)
		// / 8, so 256 bytes for a 2048-bit key. Data shorter than that makes the copy throw.
		byte[] rsaEncodedData = new byte[(((RSAKey) key).getModulus().bitLength() + 7) / 8];
		System.arraycopy(data, 0, rsaEncodedData, 0, rsaEncodedData.length);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		rsa.init(Cipher.DECRYPT_MODE, key);
		byte[] decodedKey = rsa.doFinal(rsaEncodedData);
		// The rest is the symmetric ciphertext, e.g. 300 input bytes with a 2048-bit key leave 44.
		byte[] ciphertext = new byte[data.length - rsaEncodedData.length];
		System.arraycopy(data, rsaEncodedData.length, ciphertext, 0,
				ciphertext.length);
		// A session key of at most 8 bytes selects DES, anything longer triple DES; it is copied
		// into an 8- or 24-byte buffer, so a 16-byte key gets 8 unused trailing bytes.
		String algorithm = decodedKey.length <= 8 ? "DES" : "DESede";
		byte[] paddedKey = new byte[decodedKey.length <= 8 ? 8 : 24];
		System.arraycopy(decodedKey, 0, paddedKey, 0, decodedKey.length);
		Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(paddedKey,
				algorithm), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(ciphertext);
	}

	/**
	 * Exports reports from the given archive.
	 * 
	 * @param archive
	 *            User's currently downloaded package.
	 * @param cfg
	 *            Current configuration.
	 * @throws Exception
	 *             An error occurred while exporting Reports.
	 */
	private void exportReports(ZipArchive archive, DownloadSettings cfg)
			throws Exception {
		Properties manifest = archive.getManifest();
		int i = 0;
		try {
			// Exports Report.pdf.0, Report.pdf.1 and so on into the TIFF output folder until the
			// first missing index; a gap in numbering ends the loop.
			while (manifest.getProperty("Report.pdf." + i) != null) {
				exportFile(cfg.outputTiffPath, manifest
						.getProperty("Report.pdf." + i), archive);
				i++;
			}
		} catch (Exception e) {
			throw new Exception(messages.getString("While_exporting_reports"),
					e);
		}
	}

	@SneakyThrows
	private void exportOutputs(ZipArchive archive, DownloadSettings cfg) {
		Properties manifest = archive.getManifest();
		// InvoicesCount must parse even when no per-invoice flag is set, so a missing count fails
		// every document package.
		int invoicesCount = getInvoicesCount(manifest);
		// Each flag enables one kind of export: TIFFs and PDFs go to the TIFF output folder,
		// extras, result files and secondary outputs to the output folder.
		if (archive.hasFlag(AttachmentTypes.FLAG_GENERATED_TIFFS)) {
			for (int j = 0; j < invoicesCount; j++) {
				exportTiffs(archive, cfg.outputTiffPath, j);
			}
		}
		if (archive.hasFlag(AttachmentTypes.FLAG_GENERATED_PDF)) {
			for (int j = 0; j < invoicesCount; j++) {
				exportPdfs(archive, cfg.outputTiffPath, j);
			}
		}
		if (archive.hasFlag(AttachmentTypes.FLAG_EXTRA_ATTACHMENT)) {
			for (int j = 0; j < invoicesCount; j++) {
				exportExtras(archive, cfg.outputPath, j);
			}
		}
		if (archive.hasFlag(AttachmentTypes.FLAG_RESULT)) {
			int i = 0;
			// OutputFile.N entries are numbered from 0 and read until the first gap; the error
			// names the file that failed.
			while (manifest.getProperty("OutputFile." + i) != null) {
				try {
					String lookupFile = manifest.getProperty("OutputFile." + i);
					exportFile(cfg.outputPath, lookupFile, archive);
					i++;
				} catch (Exception e) {
					throw new Exception(messages
							.getString("While_exporting")
							+ "("
							+ manifest.getProperty("OutputFile." + i)
							+ ")", e);
				}
			}
		}
		if (archive.hasFlag(AttachmentTypes.FLAG_SECONDARY_RESULT)) {
			for (int j = 0; j < invoicesCount; j++) {
				exportSecondaryOutputs(archive, cfg.outputPath, j);
			}
		}
		// Roaming PDFs are exported whenever listed, regardless of flags.
		int i = 0;
		while (manifest.getProperty("RoamingPdf." + i) != null) {
			try {
				String lookupFile = manifest.getProperty("RoamingPdf." + i);
				exportFile(cfg.outputTiffPath, lookupFile, archive);
				i++;
			} catch (Exception e) {
				throw new Exception(messages
						.getString("While_exporting_tiffs")
						+ "("
						+ manifest.getProperty("RoamingPdf." + i)
						+ ")", e);
			}
		}
		// The raw CMS is copied only when both the setting and the archive flag allow it.
		if (cfg.saveCmsFiles && archive.hasFlag(AttachmentTypes.FLAG_CMS)) {
			String cms = manifest.getProperty("CMS");
			if (cms != null) {
				log.info("Saving cms copy");
				exportFile(cfg.cmsPath, cms, archive);
			}
		}
	}

	/**
	 * Prints only when the archive has generated or original TIFFs and printing is enabled. With
	 * testPrinting the user is asked once: No stops all further printing, Yes prints this and
	 * every later file without asking again.
	 */
	private void printTiffs(ZipArchive archive, boolean testPrinting,
			Properties manifest) throws Exception {
		// if tiffs are not to be printed, just return
		if (!(archive.hasFlag(AttachmentTypes.FLAG_GENERATED_TIFFS) || 
				archive.hasFlag(AttachmentTypes.FLAG_ORIGINAL_TIFF)) || 
				!settings.tiffPrintSettings.isPrintTiffs()) {
			return;
		}
		boolean printHasBeenRequested = !testPrinting;
		int invoicesCount = getInvoicesCount(manifest);
		// Generated TIFFs take precedence: when present, original TIFFs are not printed.
		if (archive.hasFlag(AttachmentTypes.FLAG_GENERATED_TIFFS)) {
			for (int j = 0; j < invoicesCount; j++) {
				int i = 0;
				while (manifest.getProperty("Tiff." + j + "." + i) != null) {
					// Without a window no question can be asked, so generated TIFFs print
					// directly.
					if (!printHasBeenRequested && mainFrame != null) {
						if (JOptionPane.showConfirmDialog(mainFrame,
								messages.getString("Print_tiffs_confirmation"),
								messages.getString("Print_tiffs"),
								JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
							return;
						} else {
							printHasBeenRequested = true;
							printTiff(manifest.getProperty("Tiff." + j + "."
									+ i), archive);
						}
					} else {
						printTiff(manifest.getProperty("Tiff." + j + "." + i),
								archive);
					}
					i++;
				}
			}
		} else {
			for (int j = 0; j < invoicesCount; j++) {
				if (manifest.getProperty("OriginalTiff." + j) != null) {
					if (!printHasBeenRequested) {
						if (JOptionPane.showConfirmDialog(mainFrame,
								messages.getString("Print_tiffs_confirmation"),
								messages.getString("Print_tiffs"),
								JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
							break;
						} else {
							printHasBeenRequested = true;
							printTiff(manifest.getProperty("OriginalTiff." + j),
									archive);
						}
					} else {
						printTiff(manifest.getProperty("OriginalTiff." + j),
								archive);
					}
				}
			}
		}
	}

	/**
	 * A missing or non-numeric InvoicesCount gives a fixed English error instead of a parse
	 * exception.
	 */
	private int getInvoicesCount(Properties p) throws Exception {
		try {
			return Integer.parseInt(p.getProperty("InvoicesCount"));
		} catch (Exception e) {
			throw new Exception("Error decoding InvoicesCount parameter");
		}
	}

	private void exportTiffs(ZipArchive archive, String targetFolder, int invoice) throws
			Exception {
		Properties manifest = archive.getManifest();
		int i = 0;
		// Entries Tiff.<invoice>.0, Tiff.<invoice>.1 and so on are exported until the first
		// missing index.
		while (manifest.getProperty("Tiff." + invoice + "." + i) != null) {
			try {
				exportFile(targetFolder, manifest.getProperty("Tiff." + invoice
						+ "." + i), archive);
				i++;
			} catch (Exception e) {
				throw new Exception(messages
						.getString("While_exporting_tiffs")
						+ "("
						+ manifest.getProperty("Tiff." + invoice + "." + i)
						+ ")", e);
			}
		}
	}

	private void exportPdfs(ZipArchive archive, String targetFolder, int invoice) throws
			Exception {
		Properties manifest = archive.getManifest();
		int i = 0;
		// Same numbering for Pdf.<invoice>.<i>; failures use the TIFF export message.
		while (manifest.getProperty("Pdf." + invoice + "." + i) != null) {
			try {
				exportFile(targetFolder, manifest.getProperty("Pdf." + invoice
						+ "." + i), archive);
				i++;
			} catch (Exception e) {
				throw new Exception(messages
						.getString("While_exporting_tiffs")
						+ "("
						+ manifest.getProperty("Pdf." + invoice + "." + i)
						+ ")", e);
			}
		}
	}

	private void exportSecondaryOutputs(ZipArchive archive, String targetFolder, int invoice) throws
			Exception {
		Properties manifest = archive.getManifest();
		// A single SecondaryOutputFile.<invoice> entry takes precedence; otherwise numbered
		// SecondaryOutputFile.<invoice>.<i> entries are exported until the first gap.
		String fileName = manifest.getProperty("SecondaryOutputFile." + invoice);
		if (fileName == null) {
			int i = 0;
			while ((fileName = manifest.getProperty("SecondaryOutputFile." + invoice + "."
					+ i)) != null) {
				try {
					exportFile(targetFolder, fileName, archive);
					i++;
				} catch (Exception e) {
					throw new Exception(messages
							.getString("While_exporting")
							+ "("
							+ fileName + ")", e);
				}
			}
		} else {
			try {
				exportFile(targetFolder, fileName, archive);
			} catch (Exception e) {
				throw new Exception(messages
						.getString("While_exporting")
						+ "("
						+ fileName + ")", e);
			}
		}
	}

	private void exportExtras(ZipArchive archive, String targetFolder, int invoice) throws
			Exception {
		Properties manifest = archive.getManifest();
		try {
			// At most one Extra.<invoice> entry is exported per invoice.
			if (manifest.getProperty("Extra." + invoice) != null) {
				exportFile(targetFolder, manifest.getProperty("Extra."
						+ invoice), archive);
			}
		} catch (Exception e) {
			throw new Exception(messages
					.getString("While_exporting_extra")
					+ "("
					+ manifest.getProperty("Extra." + invoice) + ")", e);
		}
	}

	private static void exportFile(String folderName, String fileName,
			ZipArchive archive) throws Exception {
		byte[] fileData = archive.getEntryContent(fileName);
		Manager.showInfo(messages.getString("Exporting") + ' ' + fileName);
		// A manifest entry with no matching archive entry fails the export with "<name>" plus the
		// not-found message.
		if (fileData == null) {
			throw new Exception(fileName + messages.getString("not_found_"));
		}
		FileBytes.writeBytes(fileData, resolveExportFile(folderName, fileName));
	}

	/**
	 * The package file name must resolve strictly inside the target folder: with folder /out,
	 * "a/b.pdf" passes, while "../x" or a name resolving to the folder itself throws IOException.
	 */
	private static File resolveExportFile(String folderName, String fileName)
			throws IOException {
		File target = new File(folderName, fileName);
		File base = new File(folderName, ".").getCanonicalFile();
		File canonicalTarget = target.getCanonicalFile();
		if (canonicalTarget.equals(base)
				|| !canonicalTarget.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file name in package: " + fileName);
		}
		return target;
	}

	/**
	 * A missing entry or a decode or printer error is only reported, so printing never fails the
	 * package.
	 */
	private void printTiff(String name, ZipArchive archive) {
		byte[] fileData = archive.getEntryContent(name);
		Manager.showInfo("Printing tiff " + name);
		if (fileData == null) {
			Manager.showInfo(name + messages.getString("not_found_"));
			return;
		}
		try {
			TiffPagePrinter.printTiff(fileData, settings.tiffPrintSettings);
		} catch (IOException ex) {
			log.error("Printing tiff '{}'", name, ex);
			Manager.showError(messages.getString("Tiff_decoder_error_") + name);
		} catch (PrinterException e) {
			log.error("Printing tiff '{}'", name, e);
			Manager.showError(messages.getString("Print_tiff_error_") + name);
		}
	}

	/**
	 * Fetches an attribute certificate and stores it in the attribute
	 * certificate store.
	 * 
	 * @param cfg
	 *            current configuration
	 * @param systemConfig
	 *            system name and url to download certificates
	 * @param certificateFile
	 *            name of the certificate file to get
	 * @throws Exception
	 */
	private void fetchAttributeCertificate(String certificateFile,
			DownloadSettings cfg, Properties systemConfig) throws Exception {

		// Packages without an AttributeFile entry need no attribute certificate.
		if (certificateFile == null) {
			return;
		}

		final String gatewayId = systemConfig.getProperty("id");
		if (attributeCertStore.keySet().contains(
				gatewayId + "_" + certificateFile)) {
			return;
		}

		Manager.showInfo(messages.getString("Attempting_to1") + " "
				+ certificateFile + messages.getString("from_gateway") + " "
				+ gatewayId);
		byte[] certBytes = null;
		// File-based systems read from certFolder, HTTP systems download through the gateway's
		// server entry.
		if (!"true".equals(systemConfig.getProperty("isHTTP"))) {
			File certificate = new File(new File(systemConfig
					.getProperty("certFolder")), certificateFile);
			try {
				certBytes = FileBytes.readBytes(certificate);
			} catch (Exception e) {
				throw new Exception(messages.getString("Certificate_not_found")
						+ " " + certificate.getAbsolutePath());
			}
		} else {
			certBytes = DownloaderFactory.createDownloaderFromProperties(cfg,
					systemConfig, servers.get(gatewayId)).downloadCertificate(certificateFile);
		}
		CertificateWrapper cert = new CertificateWrapper(certBytes);
		attributeCertStore.putCertificate(gatewayId + "_" + certificateFile,
				cert);

		// Saves both the keystore and the attribute store, exiting on failure.
		persistKeyStore();

		if (mainFrame != null) {
			((KeyStoreListModel) mainFrame.certificateList.getModel()).reload();
		}

		Manager.showInfo(messages.getString("Certificate1"));
		Manager.showInfo(messages.getString("Serial_Number_")
				+ CertificateWrapper.fixUmlauts(cert.getHolderSerialNumber().toString(16)));
		Manager.showInfo(messages.getString("Issued_by_")
				+ CertificateWrapper.fixUmlauts(cert.getIssuerX509Principal().getName()));
		Manager.showInfo(messages.getString("AttributeText")
				+ cert.getAttributeText());
	}

	/**
	 * Fetches the signing certificate used by the gateway system, from the
	 * key store, the local certificate folder or the gateway over HTTP, and
	 * attempts to parse it.
	 * 
	 * @param systemConfig
	 *            Configuration properties for the gateway system.
	 * @param certificateFile
	 *            Name of the certificate file to download.
	 * @return Gateway signing certificate.
	 * @throws Exception
	 */
	private X509Certificate fetchGatewayCertificate(DownloadSettings cfg, Properties systemConfig,
			String certificateFile, String attributeFile) throws Exception {
		final String gatewayId = systemConfig.getProperty("id");
		if (keyStore.containsAlias(gatewayId + "_" + certificateFile)) {
			fetchAttributeCertificate(attributeFile, cfg, systemConfig);
			return (X509Certificate) keyStore.getCertificate(gatewayId + "_"
					+ certificateFile);
		}
		Manager.showInfo(messages.getString("Attempting_to1") + " "
				+ certificateFile + messages.getString("from_gateway") + " "
				+ gatewayId);
		byte[] certBytes;
		if (!"true".equals(systemConfig.getProperty("isHTTP"))) {
			File certificate = new File(new File(systemConfig
					.getProperty("certFolder")), certificateFile);
			try {
				certBytes = FileBytes.readBytes(certificate);
			} catch (Exception e) {
				throw new Exception(messages.getString("Certificate_not_found")
						+ " " + certificate.getAbsolutePath());
			}
		} else {
			certBytes = DownloaderFactory.createDownloaderFromProperties(cfg,
					systemConfig, servers.get(gatewayId)).downloadCertificate(certificateFile);
		}
		X509Certificate result;
		try {
			// The fetched bytes must parse as an X.509 certificate before they are stored.
			result = CertificateUtils.parseCertificate(certBytes);
		} catch (CertificateException exception) {
			throw new Exception(
					messages.getString("Certificate_is_not"));
		}
		// Storing under the alias makes later packages from the gateway use this copy.
		keyStore.setCertificateEntry(gatewayId + "_" + certificateFile, result);

		persistKeyStore();

		Manager.showInfo(messages.getString("Certificate1"));
		Manager.showInfo(messages.getString("Serial_Number_")
				+ result.getSerialNumber().toString(16));
		Manager.showInfo(messages.getString("Issued_by_")
				+ CertificateWrapper.fixUmlauts(result.getIssuerDN().getName()));
		Manager.showInfo(messages.getString("Name_")
				+ CertificateWrapper.fixUmlauts(result.getSubjectDN().getName()));
		// The attribute certificate is fetched after the gateway certificate has been stored and
		// shown.
		fetchAttributeCertificate(attributeFile, cfg, systemConfig);
		return result;
	}

	/**
	 * Application entry point. Locates available configuration information,
	 * initializes the crypto provider, loads certificates, prepares the user
	 * interface and starts background polling.
	 * 
	 * @param args
	 *            Command line arguments.
	 */
	public static void main(String[] args) {
		// Inserted at position one so the "BC" lookups used for ciphers, signatures and time
		// stamps find the Bouncy Castle provider.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				log.info("DM was closed");
			}
		}));

		boolean consoleMode = false;
		try {
			for (int i = 0; i < args.length; i++) {
				// A non-option argument is a language followed by a country: "de DE" selects
				// German. A missing value throws, which the empty catch turns into ignoring the
				// remaining arguments.
				if (!args[i].startsWith("--")) {
					locale = new Locale(args[i], args[++i]);
					messages = ResourceBundle.getBundle(
							"com.zalrorel.download.DMRes", locale);
				} else if (args[i].equals("--service")) {
					serviceMode = true;
				} else if (args[i].equals("--storepass")) {
					// A password on the command line is kept; the stored one below is used only
					// when none was given.
					storePassword = args[++i].toCharArray();
				} else if (args[i].equals("--console")) {
					consoleMode = true;
				} else if (args[i].equals("--config")) {
					configOnly = true;
				}
			}
		} catch (Exception e) {
		}

		if (!consoleMode) {
			UiTheme.init();
		}

		String loggingPath = null;
		String title = null;

		try {
			Properties props = new Properties();
			File systemCfg = new File(getInputFolder(),
					"download.properties");
			if (systemCfg.exists()) {
				InputStream systemCfgStream = new FileInputStream(systemCfg);
				props.load(systemCfgStream);
				systemCfgStream.close();
				String language = props.getProperty("language");
				if (language != null) {
					// Language codes 0 to 3 map to English, German, French and Hungarian and
					// override a locale from the arguments; any other value keeps the current
					// locale.
					if (language.equals("0")) {
						locale = new Locale("en", "US");
					} else if (language.equals("1")) {
						locale = new Locale("de", "DE");
					} else if (language.equals("2")) {
						locale = new Locale("fr", "FR");
					} else if (language.equals("3")) {
						locale = new Locale("hu", "HU");
					}
					Locale.setDefault(locale);
					messages = ResourceBundle.getBundle(
							"com.zalrorel.download.DMRes", locale);
				}
				if (storePassword == null) {
					if (Boolean.valueOf(props.getProperty("dontAskPasswd"))) {
						storePassword = props.getProperty("storePassword")
								.toCharArray();
					}
				}
				loggingPath = props.getProperty("logPath");
				title = props.getProperty("installationName");
			}
		} catch (Exception ex) {
		}
		// configure file logging in the log folder
		if (loggingPath != null) {
			File logFolder = new File(loggingPath);
			// File logging starts only if the configured log folder already exists.
			if (logFolder.exists() && logFolder.isDirectory()) {
				LogFactory.getLogger("com.zalrorel", loggingPath,
						Level.ALL);
			}
		}
		log.info("{} v{}", messages.getString("product.name"),
				messages.getString("product.release.version"));

		Manager mgr;

		if (!configOnly) {
			try {
				// tryLock returns null when another process holds dm.lock, and that ends this one
				// with code 7; config-only runs skip the lock so they can run beside a working
				// instance.
				instanceLock = new FileOutputStream(new File(getInputFolder(),
						"dm.lock")).getChannel().tryLock();
				if (instanceLock == null) {
					log.error("Another instance is already running! Quiting.");
					showFatalAndExit("Another_instance_already_running", !serviceMode && !consoleMode);
				}
			} catch (Throwable t) {
				log.error("Checking for another running instance", t);
				showFatalAndExit("Error_checking_another_running_instance", !serviceMode && !consoleMode);
			}
		}

		// Service and console runs can't prompt, so without a password they exit with code 2.
		if ((serviceMode || consoleMode) && (storePassword == null)) {
			log.error("Password not found; can't continue");
			System.exit(2);
		}

		mgr = new Manager(consoleMode);
		instance = mgr;

		if (mainFrame != null) {
			if (title != null) {
				mainFrame.setTitle(messages.getString("jLabel2_Text1") + " "
						+ title);
			}
		}
		// Gives settings a value before the settings loop, so the first real applySettings can
		// compare archive paths.
		mgr.applySettings(new DownloadSettings());
		// Repeats until settings load and pass checks; the user may reconfigure after each
		// failure, and console runs exit instead.
		while (true) {
			DownloadSettings cfg = null;
			try {
				cfg = new DownloadSettings();
				setControlsEnabled(false);
				File defaultKeyStore = new File(getInputFolder(),
						"defaultStore.jks");

				// A defaultStore.jks in the input folder has its certificates copied into the
				// keystore, which is then saved, and the file is deleted so the import happens
				// once.
				if (defaultKeyStore.exists() && !defaultKeyStore.isDirectory()) {
					showInfo(messages.getString("Importing_certificates"));
					FileInputStream keyStoreStream = null;
					try {
						// the JDK's JKS reads JKS and PKCS12 files; the default type is BC's PKCS12
						KeyStore defaultStore = KeyStore.getInstance("JKS");
						keyStoreStream = new FileInputStream(defaultKeyStore);
						// The bundled default store is opened with the fixed password "default".
						defaultStore.load(keyStoreStream, "default".toCharArray());

						for (Enumeration<String> en = defaultStore.aliases(); en
								.hasMoreElements();) {
							String name = en.nextElement();
							keyStore.setCertificateEntry(name, defaultStore.getCertificate(name));
						}

						saveKeyStore(true, !consoleMode);
						keyStoreStream.close();
						keyStoreStream = null;
						log.info("Default certificates store deleted: {}",
								defaultKeyStore.delete());
						showInfo(messages.getString("Certificates_imported"));
					} catch (Exception e) {
						log.error("Importing default certificates", e);
						showError(messages.getString("Error_importing_certificates"));
					} finally {
						if (keyStoreStream != null) {
							try {
								keyStoreStream.close();
							} catch (Exception ignored) {
							}
						}
					}
				}

				showStatus(messages.getString("frame_Status_Loading_settings"));
				cfg.loadSettings(new File(getInputFolder(),
						"download.properties"), consoleMode);
				showStatus(messages.getString("Checking_settings_"));
				mgr.checkSettings(cfg);

				// A language not set in the file is filled from the current locale, so saving the
				// settings records the language in use.
				if (cfg.language == null) {
					if (locale.getLanguage().equals("en"))
						cfg.language = "0";
					if (locale.getLanguage().equals("de"))
						cfg.language = "1";
					if (locale.getLanguage().equals("fr"))
						cfg.language = "2";
					if (locale.getLanguage().equals("hu"))
						cfg.language = "3";
				}

				// Logging moves to the configured log folder once the settings have passed their
				// checks.
				LogFactory.getLogger("com.zalrorel", cfg.logPath,
						Level.ALL);
				mgr.applySettings(cfg);
				// load crl's
				showStatus(messages.getString("frame_Status_Loading_crls"));
				// The CRL checker must exist before background tasks start, since every cycle
				// begins by updating it.
				mgr.setCrlChecker(new CrlDownloader(cfg.crlSettings, keyStore));
				showStatus(messages.getString("frame_Status_Ready"));
				setControlsEnabled(true);
			} catch (FileNotFoundException ex) {
				if (!consoleMode) {
					mainFrame.showConfiguration(null, cfg);
				} else {
					System.exit(2);
				}
				continue;
			} catch (Exception ex) {
				log.error("Configuration error", ex);
				if (!consoleMode) {
					// Yes opens the configuration dialog and retries; No ends the process with
					// code -1.
					if (JOptionPane.showConfirmDialog(mainFrame, messages
							.getString("Configuration_error_")
							+ ex.toString()
							+ messages.getString("Reconfigure_"), messages
							.getString("Error"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
						mainFrame.showConfiguration(null, cfg);
					} else {
						System.exit(-1);
					}
					continue;
				} else {
					System.exit(2);
				}
			}
			if (!configOnly) {
				// Config-only runs stop after the settings are valid and start no background work.
				mgr.startBackgroundTasks();
			}
			break;
		}
	}

	private static void setControlsEnabled(boolean enabled) {
		if (mainFrame != null) {
			mainFrame.setControlsEnabled(enabled);
		}
	}

	static void showInfo(String message) {
		if (mainFrame != null) {
			mainFrame.logMessage(message);
		}
	}

	static void showError(String message) {
		if (mainFrame != null) {
			mainFrame.logError(message);
		}
	}

	static void showStatus(String status) {
		if (mainFrame != null) {
			mainFrame.setStatus(status);
		}
	}

	/**
	 * Returns an empty string when there is no window.
	 */
	static String getStatusText() {
		return mainFrame != null ? mainFrame.getStatus() : "";
	}

	/**
	 * In GUI mode a minimised placeholder frame owns the modal error dialog, which is centred on
	 * screen and blocks until closed; the process then exits with code 7 in every mode.
	 */
	private static void showFatalAndExit(String messageKey, boolean guiMode) {
		if (guiMode) {
			JFrame emptyFrame = new JFrame(messages.getString("jLabel2_Text1"));
			emptyFrame.setIconImage(IconResources.appIcon);
			emptyFrame.pack();
			emptyFrame.setExtendedState(Frame.ICONIFIED);
			emptyFrame.setVisible(true);
			JDialog dialog = new JOptionPane(
					messages.getString(messageKey), JOptionPane.ERROR_MESSAGE)
					.createDialog(emptyFrame, messages.getString("Error"));
			dialog.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = dialog.getSize();
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}
			dialog.setLocation(new Point((screenSize.width - frameSize.width) / 2,
					(screenSize.height - frameSize.height) / 2));
			dialog.setVisible(true);
		}
		System.exit(7);
	}

	/**
	 * Validates the gateway certificate at the given time together with its stored attribute
	 * certificate, using a new validator.
	 */
	private boolean verifyCertificate(X509Certificate gatewayCertificate,
			PrintWriter report, String attributeFile, Date time)
			throws CrlException {
		return createVerifier().validateCertificate(report,
				gatewayCertificate, getAttributeCertificates(gatewayCertificate),
				time, true);
	}

	public boolean verifyAttributeCertificate(
			CertificateWrapper attrCert, String gatewayID, PrintWriter report) {
		report.println("Attribute Certificate details:");
		report.println("-Serial Number: "
				+ CertificateWrapper.fixUmlauts(attrCert.getRevocationSerialNumber().toString(16)));
		report.println("-Issued by: "
				+ CertificateWrapper.fixUmlauts(attrCert.getIssuerPrincipal()
						.toString()));
		Date now = new Date();
		// A period outside the validity dates only adds a warning; it does not change the result.
		if (attrCert.getNotBefore().before(now) && now.before(attrCert.getNotAfter())) {
			report.println("-Is valid between: "
					+ attrCert.getNotBefore() + " and "
					+ attrCert.getNotAfter());
		} else {
			report.println("-WARNING: ATZ is not valid for current date (it is valid between: "
					+ attrCert.getNotBefore()
					+ " and "
					+ attrCert.getNotAfter() + ")");
			Manager.showInfo("WARNING: ATZ is not valid for current date (it is valid between: "
					+ attrCert.getNotBefore()
					+ " and "
					+ attrCert.getNotAfter() + ")");
		}
		report.println("-Attribute: " + attrCert.getAttributeText());
		try {
			boolean atzValid = false;
			X500Principal issPrinc = attrCert.getIssuerPrincipal();

			// Looks for a keystore certificate whose subject equals the attribute certificate's
			// issuer and which verifies its signature; the first such certificate that also passes
			// the revocation check returns true.
			for (Enumeration<String> en = keyStore.aliases(); en
					.hasMoreElements();) {
				String name = en.nextElement();
				X509Certificate cert = (X509Certificate) keyStore
						.getCertificate(name);
				X500Principal princ = cert.getSubjectX500Principal();
				if (princ.equals(issPrinc)) {
					report.println();
					if (attrCert.isSignedBy(cert)) {
						atzValid = true;
						report
								.println("The attribute certificate is verified by issuer's certificate.");
						report.println("Issuer certificate details:");
						report.println("-Serial Number: "
								+ cert.getSerialNumber().toString(16));
						report
								.println("-Issued by: "
										+ CertificateWrapper
												.fixUmlauts(cert.getIssuerDN()
														.getName()));
						report.println("-Name: "
								+ CertificateWrapper.fixUmlauts(cert.getSubjectDN().getName()));
						report.println();
						report.println("Validating issuer certificate");
						if (createVerifier().checkAttributeCertificateRevocation(report, attrCert, cert, now,
								true)) {
							return true;
						}
					} else {
						// A matching issuer that doesn't verify the signature only adds report
						// lines, and the search moves on to the next alias.
						report
								.println("The attribute certificate is NOT verified by issuer's certificate.");
						report.println("Issuer certificate details:");
						report.println("-Serial Number: "
								+ cert.getSerialNumber().toString(16));
						report
								.println("-Issued by: "
										+ CertificateWrapper
												.fixUmlauts(cert.getIssuerDN()
														.getName()));
						report.println("-Name: "
								+ CertificateWrapper.fixUmlauts(cert.getSubjectDN().getName()));
						Manager.showInfo("Signature from " + gatewayID
								+ " is not verified by issuer's certificate.");
					}
				}
			}
			if (!atzValid) {
				report.println("Issuer certificate not found");
			}
		} catch (Exception ex) {
			// Any exception, such as a key entry without a certificate, ends the check with false.
			return false;
		}
		return false;
	}

	void runHookScript(Set<String> files) {
		// An empty hookScript setting disables the hook.
		if (!settings.hookScript.equals("")) {
			Manager.showInfo(messages.getString("log_Executing_hook_script"));
			String[] command = new String[] { settings.hookScript, null };
			// The script runs once per written file with that file as its only argument; a failure
			// is logged and the next file still runs.
			for (String file : files) {
				command[1] = file;
				try {
					com.zalrorel.download.process.ProcessRunner.execute(
							command, mainFrame);
				} catch (Exception ex) {
					log.error("Launching hook script", ex);
				}
			}
		}
	}

	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Writes two uppercase hex digits per byte, with colons between bytes and a line break after
	 * every sixteenth byte except the last: {0x0A, 0xFF} gives "0A:FF", and 32 bytes give two
	 * lines of sixteen.
	 */
	public static String formatHex(byte[] array) {
		StringBuffer stringBuffer = new StringBuffer();
		int byteCount = 0;
		for (int i = 0, length = array.length; i < length; i++) {
			appendHexByte(array[i], stringBuffer);
			byteCount++;
			if (i < length - 1) {
				if ((byteCount & 0x0F) == 0) {
					stringBuffer.append("\n");
				} else {
					stringBuffer.append(":");
				}
			}

		}
		return stringBuffer.toString();
	}

	private static void appendHexByte(byte b, StringBuffer stringBuffer) {
		// Masking before the shift avoids sign extension: byte -1 (0xFF) gives high 15 and low 15,
		// so "FF".
		int high = ((b & 0xf0) >> 4);
		int low = (b & 0x0f);
		stringBuffer.append(hexDigits[high]);
		stringBuffer.append(hexDigits[low]);
	}

	@SneakyThrows
	private static ZipArchive downloadFileset(Downloader connection,
			String fileName, String archiveDirectory) {
		log.info("Downloading fileset: '{}'", fileName);
		File archiveFolder = new File(archiveDirectory, "tempDir");
		// The server-side name has no extension, so ".zip" is added before the same four
		// characters are cut again for the folder name.
		fileName = fileName + ".zip";
		File folder = new File(archiveFolder,
				"" + System.currentTimeMillis() + "_"
						+ fileName.substring(0, fileName.length() - 4).trim());
		// The folder is created fresh for each download; a failure throws through @SneakyThrows
		// and fails the package.
		if (!folder.mkdirs()) {
			throw new IOException(
					"Can't create temporary folder for zip download");
		}
		File file = new File(folder, fileName);
		connection.downloadZip(file);
		log.info("Opening zip file");
		ZipArchive zip = new ZipArchive(file);
		log.info("Transfer complete.");
		return zip;
	}

	private static void sendDeleteAck(Downloader connection, String fileName) {
		log.info("Delete " + fileName);
		// Uploads a one-byte file to "dldone" whose name wraps the package name, e.g. "P1" becomes
		// "dele_P1._dele".
		connection.upload("dldone", "dele_" + fileName + "._dele",
				new byte[1]);
	}

	/**
	 * Built from the current settings on each call: an HTTP proxy when enabled, with "user:pass"
	 * credentials when proxy authentication is on, and null credentials otherwise.
	 */
	private OcspClient buildOcspClient() {
		DownloadSettings cfg = getSettings();
		if (cfg.useProxy) {
			return OcspClientFactory.createWithProxy(new Proxy(
					Proxy.Type.HTTP, new InetSocketAddress(
							cfg.proxyAddress, cfg.proxyPort)),
					(cfg.proxyAuth ? (cfg.proxyUser + ":" + cfg.proxyPass)
							: null));
		}
		return OcspClientFactory.createDefault();
	}

	/**
	 * Returns a one-element list with the gateway's stored attribute certificate, or null when
	 * none is stored.
	 */
	List<CertificateWrapper> getAttributeCertificates(X509Certificate gatewayCertificate) {
		String alias = attributeCertStore
				.findAlias(gatewayCertificate);
		if (alias != null) {
			return Arrays.asList(attributeCertStore.getCertificate(alias));
		}
		return null;
	}

	/**
	 * A new validator on every call combines keystore lookup, OCSP through the configured proxy
	 * and URLs, and the current CRL checker, so changed settings take effect at the next
	 * validation.
	 */
	CertificatePathValidator createVerifier() {
		return new CertificatePathValidator(new KeyStoreLookup(keyStore),
				buildOcspClient(), Arrays.asList(getSettings().ocspUrls),
				crlChecker, true);
	}

	/**
	 * Replaces the checker used by the next cycle and by every validator built after this call.
	 */
	void setCrlChecker(CrlManager crlChecker) {
		this.crlChecker = crlChecker;
	}
}
