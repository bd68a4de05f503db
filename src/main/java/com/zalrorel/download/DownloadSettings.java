/*
 * Holds the client's settings as fields, plus a map from gateway ID to that gateway's properties,
 * and converts both to and from one properties file. loadSettings reads the file and gives each
 * field a default when its key is missing or cannot be parsed. It rebuilds the gateway, CRL and
 * OCSP lists from numbered keys and ends by loading the CRL hash file beside it. saveSettings
 * writes the same keys back, hands sections to the schedule, TIFF print, mail and timeout helpers,
 * and numbers the gateways again from 1. loadSettings does not clear the map, so loading twice
 * keeps gateways whose IDs were not reloaded.
 */
package com.zalrorel.download;

import com.zennetec.CrlConfig;
import com.zennetec.CrlSource;
import com.zalrorel.viperclients.common.MailSettings;
import com.zalrorel.viperclients.common.TiffPrintSettings;
import com.zalrorel.viperclients.common.TimeoutSettings;
import com.zalrorel.viperclients.common.io.PropertyFiles;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Class containing entire settings of the client
 */
public class DownloadSettings extends HashMap<String, Properties> {

	boolean useProxy = false;
	String proxyAddress = "";
	/**
	 * Default used when proxyPort is missing or not an integer.
	 */
	int proxyPort = 8080;
	String logPath = "";
	String outputPath = "";
	String outputTiffPath = "";
	String archivePath = "";
	String controllerArchivePath = "";
	String receiverId = "";
	String appZip = "";
	String appEdi = "";
	String appTiff = "";
	String appPdf = "";
	String appXml = "";
	
	String appDefault = "";
	/**
	 * Parsed from lastPWDChange; 0 when that key is missing or unparsable.
	 */
	long lastPasswordChange = 0;
	boolean proxyAuth = false;
	String proxyUser = "";
	String proxyPass = "";
	TiffPrintSettings tiffPrintSettings = new TiffPrintSettings();
	/**
	 * Its crlPath and retrievalUrls come from the settings file; the hash data is read by the
	 * static CrlConfig.load instead.
	 */
	CrlConfig crlSettings = new CrlConfig();
	/**
	 * Stays null when the file has no language key, and saveSettings then writes none.
	 */
	String language = null;

	boolean checkTiffSignature = true;
	boolean dontAskPassword = false;
	boolean saveZipFiles = true; 
	boolean archiveSeparateFolderPerZip = true;
	ScheduleSettings scheduleSettings = new ScheduleSettings();
	MailSettings mailSettings = new MailSettings();
	String cmsPath = "";
	boolean saveCmsFiles;
	TimeoutSettings timeoutSettings = new TimeoutSettings();
	/**
	 * Static, so shared by all instances, and neither read nor written by the settings file.
	 */
	static String notFinishedFolder = "notfinished";
	/**
	 * Stays empty unless loadSettings finds at least one ocspUrl key; saveSettings writes one key
	 * per element.
	 */
	String[] ocspUrls = {};
	String hookScript = "";
	String signatureVerificationProtocolPath = "";
	boolean saveSignatureVerificationProtocolCopy;
	String installationName;

	

	/**
	 * Loads whole settings of the client
	 * @param settFile
	 * @param configOnly if true, the common settings are not loaded
	 * @throws IOException
	 */
	public void loadSettings(File settFile, boolean configOnly) throws IOException {

		Properties prop = PropertyFiles.load(settFile);
		// Schedule settings are read first from the same properties.
		scheduleSettings.load(prop);
		// Joining with an empty string turns a missing key into the text null, which fails to
		// parse and gives 0.
		String lastDt = "" + prop.getProperty("lastPWDChange");
		try {
			lastPasswordChange = Long.parseLong(lastDt);
		} catch (Exception ignore) {
			lastPasswordChange = 0;
		}
		String useProxyStr = "" + prop.getProperty("useProxy");
		// Only the exact lowercase text true turns the proxy on.
		useProxy = useProxyStr.equals("true");
		proxyAddress = "" + prop.getProperty("proxyAddr");
		try {
			// A missing key gives the text null, which throws NumberFormatException, so the port
			// falls back to 8080.
			proxyPort = Integer.parseInt("" + prop.getProperty("proxyPort"));
		} catch (NumberFormatException nfe) {
			proxyPort = 8080;
		}

		logPath = "" + prop.getProperty("logPath");
		archivePath = "" + prop.getProperty("archivePath");
		// Unlike the paths around it, a missing cmsPath gives an empty string rather than the text
		// null.
		cmsPath = prop.getProperty("cmsPath", "");
		controllerArchivePath = "" + prop.getProperty("controllerArchivePath");

		outputPath = "" + prop.getProperty("outputPath");
		outputTiffPath = "" + prop.getProperty("outputTiffPath");
		
		crlSettings.crlPath = "" + prop.getProperty("crlPath");

		receiverId = "" + prop.getProperty("receiverId");

		appDefault = prop.getProperty("appDefault", "");
		appEdi = prop.getProperty("appEdi", "");
		appZip = prop.getProperty("appZip", "");
		// These three are read without a default and are set to an empty string just below when
		// missing.
		appTiff = prop.getProperty("appTiff");
		appPdf = prop.getProperty("appPDF");
		appXml = prop.getProperty("appXml");
		if (appTiff == null)
			appTiff = "";
		if (appPdf == null)
			appPdf = "";
		if (appXml == null)
			appXml = "";

		// Proxy credentials count only as a complete pair: if either is missing, authentication is
		// turned off and both are cleared.
		try {
			proxyAuth = "true".equals(prop.getProperty("proxyAuth"));
			proxyUser = prop.getProperty("proxyUser");
			proxyPass = prop.getProperty("proxyPass");
			// throws when user or password is missing
			Objects.requireNonNull(proxyUser);
			Objects.requireNonNull(proxyPass);

		} catch (Exception e) {
			proxyAuth = false;
			proxyUser = "";
			proxyPass = "";
		}

		// Gateways are numbered from 1 and read up to the first missing ID, so a gap ends the
		// list; a repeated ID replaces the earlier entry in this map.
		for (int i = 1;; i++) {
			Properties p = new Properties();
			String gatewayId = prop.getProperty("gateway." + i + ".ID");
			if (gatewayId == null)
				break;
			String isHttp = prop.getProperty("gateway." + i + ".isHTTP");
			String url = prop.getProperty("gateway." + i + ".url");
			// A missing URL becomes the bare scheme text.
			if (url == null)
				url = "http://";
			String backupUrl = prop.getProperty("gateway." + i + ".backupUrl");
			String localPath = prop.getProperty("gateway." + i + ".localPath");
			String certFolder = prop.getProperty("gateway." + i + ".certFolder");
			// A missing isHTTP is stored as the text null.
			p.setProperty("isHTTP", "" + isHttp);
			p.setProperty("url", url);
			// backupUrl is the only optional gateway key, and saveSettings likewise writes it only
			// when present.
			if (backupUrl != null) {
				p.setProperty("backupUrl", backupUrl);
			}
			p.setProperty("id", "" + gatewayId);
			if (localPath == null)
				localPath = "";
			if (certFolder == null)
				certFolder = "";
			p.setProperty("localPath", localPath);
			p.setProperty("certFolder", certFolder);
			put(gatewayId, p);
		}
		
		// configOnly skips only the TIFF print settings; everything else is loaded either way.
		if (!configOnly) {
			tiffPrintSettings.load(prop);
		}

		language = prop.getProperty("language");
		
		// Boolean.valueOf ignores case, so TRUE also turns the check on; a missing key defaults to
		// true.
		checkTiffSignature = Boolean.valueOf(prop.getProperty("checkTiffSignature", "true"));

		List<CrlSource> crlUrls = new ArrayList<CrlSource>();
		// CRL sources are numbered from 0, unlike gateways; each pairs a URL with a file name that
		// defaults to empty.
		for (int i = 0;; i++) {
			String crlUrl = prop.getProperty("crlRetrievalUrl." + i);
			if (crlUrl == null) {
				break;
			} else {
				String fileName = prop.getProperty("crlRetrievalFileName." + i, "");
				crlUrls.add(new CrlSource(crlUrl, fileName));
			}	
		}
		// With no CRL keys, the existing retrievalUrls array is left as it is rather than emptied.
		if (!crlUrls.isEmpty()) {
			crlSettings.retrievalUrls = new CrlSource[crlUrls.size()]; 
			crlUrls.toArray(crlSettings.retrievalUrls);
		}
		
		List<String> ocspUrlsList = new ArrayList<String>();
		for (int i = 0;; i++) {
			String ocspUrl = prop.getProperty("ocspUrl." + i);
			if (ocspUrl == null) {
				break;
			} else {
				ocspUrlsList.add(ocspUrl);
			}
		}
		// As with CRL sources, the existing OCSP list is kept when the file has no ocspUrl keys.
		if (!ocspUrlsList.isEmpty()) {
			ocspUrls = new String[ocspUrlsList.size()];
			ocspUrlsList.toArray(ocspUrls);
		}
		
		try {
			// A missing key parses as false.
			dontAskPassword = Boolean.parseBoolean(prop.getProperty("dontAskPasswd"));
		} catch (Exception ignore) {
			// ignored
		}
		try {
		saveZipFiles = Boolean.parseBoolean(prop.getProperty("saveZipFiles", "true")); 
		} catch (Exception ignore) {
			// ignored
		}
		try {
			saveCmsFiles  = Boolean.parseBoolean(prop.getProperty("saveCMSFiles", "false"));
		} catch (final Exception ignore) {
			// ignored
		}
		
		try {
			archiveSeparateFolderPerZip = Boolean.parseBoolean(prop.getProperty("archiveSeparateFolderPerZip", "true")); 
			} catch (Exception ignore) {
				// ignored
			}
		hookScript = prop.getProperty("hookScript", "");
		mailSettings.load(prop);
		timeoutSettings.load(prop);
		// A missing key gives false; any letter case of true gives true.
		saveSignatureVerificationProtocolCopy = Boolean.parseBoolean(prop.getProperty("saveSignatureVerificationProtocolCopy"));
		signatureVerificationProtocolPath = prop.getProperty("signatureVerificationProtocolPath", "");
		installationName = prop.getProperty("installationName", "");
		// Reads crlHash.properties from the settings file's directory through a static call, so
		// the result is not tied to this instance.
		CrlConfig.load(settFile.toPath().resolveSibling("crlHash.properties"));
	
	}

	/**
	 * Builds a fresh Properties from the fields and overwrites configFile; its keys match those
	 * loadSettings reads, plus storePassword, which loadSettings does not read.
	 */
	void saveSettings(File configFile) throws IOException {

		Properties prop = new Properties();
		scheduleSettings.save(prop);
		prop.setProperty("useProxy", "" + useProxy);
		prop.setProperty("proxyAddr", "" + proxyAddress);
		prop.setProperty("proxyPort", "" + proxyPort);
		prop.setProperty("logPath", "" + logPath);
		prop.setProperty("outputPath", "" + outputPath);
		prop.setProperty("outputTiffPath", "" + outputTiffPath);
		prop.setProperty("archivePath", "" + archivePath);
		prop.setProperty("controllerArchivePath", "" + controllerArchivePath);
		prop.setProperty("crlPath", "" + crlSettings.crlPath);
		prop.setProperty("receiverId", "" + receiverId);
		prop.setProperty("appZip", "" + appZip);
		prop.setProperty("appEdi", "" + appEdi);
		prop.setProperty("appTiff", "" + appTiff);
		prop.setProperty("appPDF", "" + appPdf);
		prop.setProperty("appXml", "" + appXml);
		
		prop.setProperty("appDefault", "" + appDefault);
		prop.setProperty("lastPWDChange", "" + lastPasswordChange);
		prop.setProperty("proxyAuth", "" + proxyAuth);
		prop.setProperty("proxyUser", proxyUser);
		prop.setProperty("proxyPass", "" + proxyPass);
		// Gateways are numbered again from 1 in the map's iteration order, so a gateway's number
		// in the file can change; loadSettings only needs the numbers to be contiguous.
		int counter = 1;
		for (String gatewayId : keySet()) {
			Properties p = get(gatewayId);
			String isHttp = p.getProperty("isHTTP");
			String url = p.getProperty("url");
			String backupUrl = p.getProperty("backupUrl");
			String localPath = p.getProperty("localPath");
			String certFolder = p.getProperty("certFolder");
			prop.setProperty("gateway." + counter + ".ID", gatewayId);
			prop.setProperty("gateway." + counter + ".isHTTP", isHttp);
			prop.setProperty("gateway." + counter + ".url", url);
			if (backupUrl != null) {
				prop.setProperty("gateway." + counter + ".backupUrl", backupUrl);
			}
			prop.setProperty("gateway." + counter + ".localPath", localPath);
			prop.setProperty("gateway." + counter + ".certFolder", certFolder);
			counter++;
		}
		tiffPrintSettings.save(prop);
		if (language != null) {
			prop.setProperty("language", language);
		}
		
		prop.setProperty("checkTiffSignature", String.valueOf(checkTiffSignature));
		
		// Numbered from 0 to match the loading loop, so the CRL sources load back in the same
		// order.
		for (int i = 0; i < crlSettings.retrievalUrls.length; i++) {
			prop.setProperty("crlRetrievalUrl." + i, crlSettings.retrievalUrls[i].getUrl());
			prop.setProperty("crlRetrievalFileName." + i, crlSettings.retrievalUrls[i].getFileName());
		}
		for (int i = 0; i < ocspUrls.length; i++) {
			prop.setProperty("ocspUrl." + i, ocspUrls[i]);
		}
		prop.setProperty("dontAskPasswd", String.valueOf(dontAskPassword));
		// The password held by Manager is written only when the user chose not to be asked for it.
		if (dontAskPassword) {
			prop.setProperty("storePassword", new String(Manager.storePassword));
		}
		prop.setProperty("saveZipFiles", String.valueOf(saveZipFiles));
		prop.setProperty("cmsPath", "" +cmsPath);
		prop.setProperty("saveCMSFiles", String.valueOf(saveCmsFiles));
		prop.setProperty("signatureVerificationProtocolPath", signatureVerificationProtocolPath);
		prop.setProperty("saveSignatureVerificationProtocolCopy", String.valueOf(saveSignatureVerificationProtocolCopy));
		prop.setProperty("archiveSeparateFolderPerZip", String.valueOf(archiveSeparateFolderPerZip));
		prop.setProperty("hookScript", hookScript);
		prop.setProperty("installationName", installationName);
		mailSettings.save(prop);
		timeoutSettings.save(prop);
		// Writes the file through PropertyFiles with a fixed header comment.
		PropertyFiles.store(prop,
			"Download Manager", configFile);
	}

}
