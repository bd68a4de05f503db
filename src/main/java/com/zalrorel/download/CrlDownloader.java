/*
 * Extends CrlManager to report CRL problems through Manager's error and info messages and to
 * refresh CRLs from their configured URLs. updateExpired matches loaded CRLs, found by content
 * hash in CrlConfig.hashToUrl, against the configured sources. It queues every source whose CRL is
 * past its next-update date, along with any source with no loaded CRL. downloadCrls sets JVM-wide
 * trust store and proxy properties and writes each source to its file in the CRL folder while
 * hashing it with MD5. It then records the hash against the URL, and saves hashes and reloads CRLs
 * if any download succeeded.
 */
package com.zalrorel.download;

import com.a.fileutil.Base64;
import com.a.fileutil.StreamUtils;
import com.evvavel.util.KeyStoreLookup;
import com.zennetec.CrlConfig;
import com.zennetec.CrlSource;
import com.zennetec.CrlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrlDownloader extends CrlManager
{
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);
    private static Logger LOG = LoggerFactory.getLogger(CrlDownloader.class);

    /**
     * crlDir, certStore and keyStore are assigned before loadCrls, so that call sees this
     * configuration's folder and key store.
     */
    public CrlDownloader(CrlConfig config, KeyStore keyStore)
    {
        setConfig(config);
        this.crlDir = Paths.get(config.crlPath);
        this.certStore = new KeyStoreLookup(keyStore);
        this.keyStore = keyStore;
        loadCrls();
    }

    @Override
    protected void logUnknownIssuer(String name, String key)
    {
        Manager.showError(MessageFormat.format(bundle.getString("crl_issuer_absent"), name, key));
    }

    @Override
    protected void logInvalidSignature(String crlName)
    {
        Manager.showError(MessageFormat.format(bundle.getString("crl_sign_invalid"), crlName));
    }

    @Override
    protected void logMissingCrlSign(String crlName)
    {
        Manager.showError(MessageFormat.format(bundle.getString("Crl_sign_not_present_error"), crlName));
    }

    @Override
    protected void logLoadingCrls()
    {
        Manager.showInfo(bundle.getString("loading_crl") + " " + crlDir);
    }

    @Override
    protected void logMissingKeyUsage(String key)
    {
        Manager.showError(MessageFormat.format(bundle.getString("Key_usage_missing_warning"), key));
    }

    @Override
    protected void logReadException(Path file)
    {
        Manager.showError(bundle.getString("exc_crl") + " " + file + bundle.getString("continuing"));
    }

    @Override
    protected void saveHashes()
    {
        // Called from downloadCrls after at least one successful download, before the CRLs are
        // reloaded.
        Manager.getInstance().saveCrlHashes();
    }

    @Override
    public boolean updateExpired(Date currentDate)
    {
        // Progress messages are skipped when there is no main frame.
        if (Manager.mainFrame != null)
        {
            Manager.mainFrame.progressDialog.setMessage(bundle.getString("Wait_dialog_label_try_retrieve_fresh_crls"));
        }
        CrlSource[] configured = config.retrievalUrls;
        // The set starts with every configured source. Each source matched to a loaded CRL is
        // removed, so whatever remains has no loaded CRL and is downloaded as well.
        Set<CrlSource> set = new HashSet<>(Arrays.asList(configured));
        List<CrlSource> toDownload = new ArrayList<>();

        // expired CRLs and configured CRLs not loaded yet are downloaded
        for (Map.Entry<String, String> e : CrlConfig.hashToUrl.entrySet())
        {
            // hashToUrl can hold hashes with no loaded CRL. Those are skipped, and their sources
            // stay in the set.
            X509CRL crl = crlsByHash.get(e.getKey());
            if (crl == null)
            {
                continue;
            }
            // Linear search for the first configured entry with this URL. If i reaches
            // configured.length, there is no match.
            int i = 0;
            for (; i < configured.length; i++)
            {
                if (configured[i].getUrl().equals(e.getValue()))
                {
                    break;
                }
            }
            if (i < configured.length)
            {
                set.remove(configured[i]);
                // A CRL whose next update was yesterday is queued. A current one has already been
                // dropped from the set and is not fetched.
                if (currentDate.after(crl.getNextUpdate()))
                {
                    toDownload.add(configured[i]);
                }
            }
        }
        toDownload.addAll(set);
        boolean result = true;
        // With nothing to fetch, result stays true.
        if (!toDownload.isEmpty())
        {
            if (Manager.mainFrame != null)
            {
                Manager.mainFrame.progressDialog.setMessage(bundle.getString("Wait_dialog_label_downloading_fresh_crls"));
            }
            CrlSource[] array = new CrlSource[toDownload.size()];
            toDownload.toArray(array);
            DownloadSettings settings = Manager.getInstance().getSettings();
            // The proxy host is passed only when useProxy is set, and the credentials go as
            // user:password only when proxyAuth is set. The result is true only if every queued
            // source downloaded.
            result = downloadCrls(settings.crlSettings, settings.useProxy ? settings.proxyAddress : null,
                            settings.proxyPort, settings.proxyAuth ? (settings.proxyUser + ':' + settings.proxyPass)
                                            : null,
                            array);
        }
        if (Manager.mainFrame != null)
        {
            Manager.mainFrame.progressDialog.setMessage(bundle.getString("Wait_dialog_label_verifying_certificate"));
        }
        return result;
    }

    private boolean downloadCrls(CrlConfig config, String proxyHost, int proxyPort, String proxyAuth, CrlSource[] array)
    {
        LOG.debug("Downloading crls");
        String status = Manager.getStatusText();
        byte[] buff = new byte[10240];
        int bytes;
        // These system properties are process-wide and stay set after this call, so they apply to
        // later SSL connections too.
        System.setProperty("javax.net.ssl.trustStore", Manager.keyStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.keyStoreType", "jks");
        System.setProperty("javax.net.ssl.keyStorePassword", new String(Manager.storePassword));
        // Without a proxy host, the proxy properties are removed so that settings from an earlier
        // call do not carry over.
        if (proxyHost == null)
        {
            LOG.debug("Disabling proxy");
            Properties p = System.getProperties();
            p.remove("http.proxyHost");
            p.remove("http.proxyPort");
            p.remove("https.proxyHost");
            p.remove("https.proxyPort");
        }
        else
        {
            try
            {
                // The host is resolved once and its numeric address is stored. If resolution
                // fails, the properties are left unchanged and the downloads still go ahead.
                String addr = InetAddress.getByName(proxyHost).getHostAddress();
                LOG.debug("Enabling proxy: {}:{}", addr, proxyPort);
                System.setProperty("http.proxyHost", addr);
                System.setProperty("http.proxyPort", "" + proxyPort);
                System.setProperty("https.proxyHost", addr);
                System.setProperty("https.proxyPort", "" + proxyPort);
            }
            catch (UnknownHostException ex)
            {
                LOG.error("Error downloading crls: unknown proxy host");
                Manager.showInfo("Error downloading crls: unknown proxy host");
            }
        }
        int successCount = 0;
        Manager.showInfo(bundle.getString("CRL_retrieval_started"));
        try
        {
            // One digest serves every source. It is reset after each one so that hashes do not
            // mix.
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (int i = 0; i < array.length; i++)
            {
                // Without a file name the file would be the CRL folder itself; the entry fails.
                if (array[i].getFileName().isEmpty())
                {
                    LOG.error("No file name is defined for the crl from '{}'", array[i].getUrl());
                    continue;
                }
                // old and into name the same path. old is used to rename the existing file to .bak
                // and to restore it on failure.
                File old = new File(config.crlPath, array[i].getFileName());
                File backup = null;
                // An existing file is renamed to .bak first, and the .bak is deleted only after a
                // successful download. On failure the partial file is deleted and the .bak is
                // renamed back.
                if (old.exists())
                {
                    backup = new File(old.getAbsolutePath() + ".bak");
                    old.renameTo(backup);
                }
                File into = new File(config.crlPath, array[i].getFileName());
                InputStream in = null;
                DigestOutputStream out = null;

                LOG.debug("Retrieving crl from '{}'", array[i].getUrl());

                Manager.showInfo(MessageFormat.format(bundle.getString("Downloading_CRL"), array[i].getUrl()));
                try
                {
                    URLConnection conn = new URL(array[i].getUrl()).openConnection();
                    if (proxyAuth != null)
                    {
                        // Basic proxy authentication sends user:password as Base64.
                        conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxyAuth.getBytes()));
                    }
                    conn.setRequestProperty("Pragma", "no-cache");
                    conn.setDoInput(true);
                    in = conn.getInputStream();
                    // The length is -1 when the server sends none, and it is only shown in the
                    // progress text.
                    int length = conn.getContentLength();
                    Manager.showStatus(MessageFormat.format(bundle.getString("Download_progress"), "0",
                                    String.valueOf(length)));
                    // Every byte written to the file also feeds md, so the hash covers exactly the
                    // saved content.
                    out = new DigestOutputStream(new FileOutputStream(into), md);
                    out.on(true);
                    int amount = 0;
                    while ((bytes = in.read(buff)) > 0)
                    {
                        amount += bytes;
                        Manager.showStatus(MessageFormat.format(bundle.getString("Download_progress"),
                                        String.valueOf(amount), String.valueOf(length)));
                        out.write(buff, 0, bytes);
                        out.flush();
                    }
                    Manager.showStatus(status);
                    if (backup != null)
                    {
                        backup.delete();
                    }
                    byte[] hash = md.digest();
                    // The key is the digest bytes turned into a String with the default charset. A
                    // new download from the same URL adds a new key rather than replacing the old
                    // one.
                    CrlConfig.hashToUrl.put(new String(hash), array[i].getUrl());
                    md.reset();

                    successCount++;
                    Manager.showInfo(MessageFormat.format(bundle.getString("CRL_downloaded"), array[i].getUrl()));
                }
                catch (Exception ex)
                {
                    Manager.showError(MessageFormat.format(bundle.getString("Error_downloading_CRL"), array[i].getUrl(),
                                    ex.getMessage()));
                    LOG.error("Downloading CRL from '{}'", array[i].getUrl(), ex);
                    // The stream is closed first so the partial file can be deleted. The backup is
                    // then renamed back to the original name.
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (Exception exc)
                        {
                            // nop
                        }
                    }
                    into.delete();
                    if (backup != null)
                    {
                        backup.renameTo(old);
                    }
                }
                finally
                {
                    // Resetting here also covers the failure path, where the digest holds a
                    // partial hash.
                    md.reset();
                    StreamUtils.closeAll(in);
                    StreamUtils.closeAll(out);
                }
            }
        }
        catch (NoSuchAlgorithmException ex)
        {
            // should never happen
        }
        Manager.showStatus(status);
        // Hashes are saved and CRLs reloaded only when at least one source succeeded.
        if (successCount > 0)
        {
            saveHashes();
            loadCrls();
        }
        // Entries skipped for an empty file name count as failures. For example, 3 sources with 2
        // downloaded return false.
        return successCount == array.length;
    }
}
