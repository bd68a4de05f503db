/*
 * Builds Downloader objects for a configured server and implements them as HTTP POST requests to a
 * "viper" command endpoint. Each factory method picks ProxyDownloader when the settings ask for a
 * proxy and HttpDownloader otherwise, applies the connect and read timeouts, and wraps the result
 * in a TranslatingDownloader when a status URL is known. Every public operation first tries the
 * primary URL and, only when a backup URL is set, retries once on the backup after any failure.
 * List, upload and zip download post a request line to the Receiver command, decrypt the decoded
 * reply with the keystore entry "ownKey", and upload and zip download then send the secret from
 * its first line in a second request. Proxy use is switched through JVM-wide system properties
 * that each request rewrites.
 */
package com.zalrorel.download;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import com.a.fileutil.Base64;
import com.a.fileutil.StreamUtils;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderFactory {
    /**
     * Loaded once, when the class is initialised, for the value of Manager.locale at that moment;
     * a later change to that locale does not reach these messages. Supplies Communication_error,
     * Download_progress and Download_complete.
     */
    static ResourceBundle messageBundle = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);
    private static Logger logger = LoggerFactory.getLogger(DownloaderFactory.class);

    /**
     * Reads "url" and "backupUrl" from the settings section named by settingsTag; a missing or
     * empty backupUrl ends up as null in HttpDownloader, which turns off the retry on a second
     * server.
     */
    public static Downloader createDownloader(DownloadSettings settings, String settingsTag, ServerInfo status) {
        final Properties sectionInfo = settings.get(settingsTag);
        final String url = sectionInfo.getProperty("url");
        final String backupUrl = sectionInfo.getProperty("backupUrl");
        BaseDownloader downloader;
        if (settings.useProxy) {
            downloader = new ProxyDownloader(settings.proxyAddress, settings.proxyPort, settings.proxyAuth, settings.proxyUser, settings.proxyPass, url, backupUrl, settings.receiverId);
        } else {
            downloader = new HttpDownloader(url, backupUrl, settings.receiverId);
        }
        // The timeouts are set before the downloader is handed out, so they apply to every
        // request; left unset they would stay 0, which URLConnection treats as waiting without
        // limit.
        downloader.setConnectTimeout(settings.timeoutSettings.getConnectTimeout());
        downloader.setReadTimeout(settings.timeoutSettings.getReadTimeout());
        // The wrapper is added only for a non-null status whose status URL is non-empty; otherwise
        // IO errors reach the caller exactly as the HTTP code throws them.
        if (status != null && status.getStatusUrl() != null && !status.getStatusUrl().isEmpty()) {
            return addErrorTranslation(downloader, status);
        }
        return downloader;
    }

    /**
     * Resolves the named section and delegates, so for the same section it builds the same kind of
     * downloader as createDownloader.
     */
    public static Downloader createDownloaderByName(DownloadSettings settings, String name, ServerInfo status) {
        final Properties sectionInfo = settings.get(name);
        return createDownloaderFromProperties(settings, sectionInfo, status);
    }

    /**
     * Takes an already resolved property set, which must not be null because "url" is read from it
     * straight away.
     */
    public static Downloader createDownloaderFromProperties(DownloadSettings settings, Properties sectionInfo, ServerInfo status) {
        final String url = sectionInfo.getProperty("url");
        final String backupUrl = sectionInfo.getProperty("backupUrl");
        BaseDownloader downloader;
        if (settings.useProxy) {
            downloader = new ProxyDownloader(settings.proxyAddress, settings.proxyPort, settings.proxyAuth, settings.proxyUser, settings.proxyPass, url, backupUrl, settings.receiverId);
        } else {
            downloader = new HttpDownloader(url, backupUrl, settings.receiverId);
        }
        downloader.setConnectTimeout(settings.timeoutSettings.getConnectTimeout());
        downloader.setReadTimeout(settings.timeoutSettings.getReadTimeout());
        if (status != null && status.getStatusUrl() != null && !status.getStatusUrl().isEmpty()) {
            return addErrorTranslation(downloader, status);
        }
        return downloader;
    }

    /**
     * The server URLs come from the ExchangeRequest fields rather than a settings section, while
     * the proxy, receiver id and timeouts still come from downloadSettings.
     */
    public static Downloader createDownloaderFromConfig(ExchangeRequest config, DownloadSettings downloadSettings, ServerInfo status) {
        BaseDownloader downloader;
        if (downloadSettings.useProxy) {
            downloader = new ProxyDownloader(downloadSettings.proxyAddress, downloadSettings.proxyPort, downloadSettings.proxyAuth, downloadSettings.proxyUser, downloadSettings.proxyPass, config.url, config.backupUrl, downloadSettings.receiverId);
        } else {
            downloader = new HttpDownloader(config.url, config.backupUrl, downloadSettings.receiverId);
        }
        downloader.setConnectTimeout(downloadSettings.timeoutSettings.getConnectTimeout());
        downloader.setReadTimeout(downloadSettings.timeoutSettings.getReadTimeout());
        if (status != null && status.getStatusUrl() != null && !status.getStatusUrl().isEmpty()) {
            return addErrorTranslation(downloader, status);
        }
        return downloader;
    }

    // wraps IO errors into a message that names the status url
    private static Downloader addErrorTranslation(Downloader downloader, final ServerInfo info) {
        return new TranslatingDownloader(downloader,
                new ExceptionMapper<IOException>() {
                    @Override
                    public IOException translate(IOException ex) {
                        // The text is built when a failure happens, so the status URL is read at
                        // that time rather than when the wrapper is created; the original
                        // exception goes to DownloadException along with the message, which must
                        // be an IOException for this return type to compile.
                        final String message = MessageFormat.format(messageBundle.getString("Communication_error"), info.getStatusUrl());
                        return new DownloadException(message, ex);
                    }
                });
    }

    /**
     * Holds the connect and read timeouts, in milliseconds, that every openConnection call copies
     * onto its connection; the setters are package-private, so only code in this package can
     * change them.
     */
    static abstract class BaseDownloader implements Downloader {
        protected int connectTimeout;
        protected int readTimeout;

        void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        void setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
        }
    }

    /**
     * Sends each command straight to the server with the default Java URL handling, after clearing
     * any JVM proxy settings.
     */
    static class HttpDownloader extends BaseDownloader {
        private final String url;
        private final String backupUrl;
        private final String receiverId;

        HttpDownloader(String url, String backupUrl, String receiverId) {
            this.url = url;
            // An empty backup URL is stored as null, so each public method takes its
            // single-attempt branch instead of retrying against "".
            this.backupUrl = (backupUrl == null || backupUrl.isEmpty()) ? null : backupUrl;
            this.receiverId = receiverId;
        }

        /**
         * Runs at the start of every request. Removing the properties affects the whole JVM, so
         * any later HTTP connection in the process, including one made by a ProxyDownloader that
         * has not yet rerun its own setup, goes direct. ProxyDownloader overrides this to set the
         * same properties instead.
         */
        protected void configureProxy() {
            logger.info("Disabling proxy");
            Properties systemProperties = System.getProperties();
            systemProperties.remove("http.proxyHost");
            systemProperties.remove("http.proxyPort");
        }

        /**
         * Every request in this class opens its connection through this method, so each one gets
         * both timeouts; ProxyDownloader overrides it to add a Proxy-Authorization header as well.
         */
        protected URLConnection openConnection(URL u) throws IOException {
            URLConnection connection = u.openConnection();
            connection.setConnectTimeout(this.connectTimeout);
            connection.setReadTimeout(this.readTimeout);
            return connection;
        }

        @Override
        public String[] list() {
            logger.info("listDone->trying with url: '{}'", url);
            if (backupUrl == null) return fetchList(url);
            try {
                return fetchList(url);
            } catch (Exception ex) {
                logger.error("listDone", ex);
                logger.info("listDone->trying with url: '{}'", backupUrl);
                return fetchList(backupUrl);
            }
        }

        @SneakyThrows
        private String[] fetchList(String server) {
            URLConnection urlConnection;
            // The current status text is saved first so that the finally block can restore it
            // whether the download succeeds or fails.
            String oldStatus = Manager.getStatusText();
            try {
                configureProxy();
                logger.debug("Downloader.listDone.www");
                // The command is resolved relative to the server URL: a base whose path ends in
                // "/app/" gives ".../app/viper?...", while "/app" without the trailing slash has
                // its last segment replaced, giving ".../viper?...".
                URL u = new URL(new URL(server), "viper?Command=Receiver&ReceiverID=" + receiverId);
                urlConnection = openConnection(u);
                logger.debug("Preparing url: '{}'", u);
                // let the system know we will send a request body, if
                // necessary
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // open a stream which can write to urlConnection
                urlConnection.getOutputStream().write("list\n".getBytes("UTF-8"));
                // The request body is "list\n" followed by the current time in milliseconds as
                // decimal digits, with no trailing newline.
                urlConnection.getOutputStream().write(("" + System.currentTimeMillis()).getBytes("UTF-8"));
                urlConnection.getOutputStream().flush();
                urlConnection.getOutputStream().close();
                urlConnection.connect();
                logger.debug("List command sent");
                // checkResponse must run before the input stream is read: any status other than
                // 200 disconnects and throws ServerReplyException, which the caller may answer by
                // retrying on the backup server.
                checkResponse(urlConnection);
                // The response body is read through Base64.DecodingInputStream, and the whole
                // decoded body is collected in memory before it is decrypted.
                InputStream istrm = new Base64.DecodingInputStream(urlConnection.getInputStream());
                logger.debug("Receiving data");
                ByteArrayOutputStream bufOut = new ByteArrayOutputStream(10240);
                byte[] tmpBuf = new byte[10240];
                int cnt = 0, size = 0;
                try {
                    // If the header is missing, parseInt(null) throws NumberFormatException, which
                    // is caught here. Size then stays 0, and it is used only in the progress
                    // message.
                    size = Integer.parseInt(urlConnection.getHeaderField("Download-Size"));
                } catch (Exception ex) {
                    logger.error("Could not read Download-Size header value", ex);
                }
                logger.debug("List size: {}", size);
                int total = 0;
                // The argument array is reused and only its first slot is updated. For a
                // 30000-byte body read in full 10240-byte chunks, the totals shown are 0, 10240,
                // 20480 and then 30000 after a final 9280-byte chunk.
                Object[] args = new Object[]{"0", String.valueOf(size)};
                Manager.showStatus(MessageFormat.format(messageBundle.getString("Download_progress"), args));
                while (true) {
                    cnt = istrm.read(tmpBuf);
                    if (cnt <= 0) {
                        break;
                    }
                    total += cnt;
                    args[0] = String.valueOf(total);
                    Manager.showStatus(MessageFormat.format(messageBundle.getString("Download_progress"), args));
                    bufOut.write(tmpBuf, 0, cnt);
                }
                logger.debug("Download complete");
                Manager.showInfo(messageBundle.getString("Download_complete"));
                Manager.showStatus(oldStatus);
                istrm.close();
                bufOut.flush();
                bufOut.close();

                try {
                    logger.debug("Decrypting len: {}", bufOut.toByteArray().length);
                    byte[] bb = bufOut.toByteArray();
                    // Decrypts with the key stored as "ownKey" in Manager.keyStore, unlocked with
                    // Manager.storePassword; a GeneralSecurityException from this step becomes the
                    // DownloadSecurityException below.
                    bb = Manager.decryptWithKey(Manager.keyStore
                            .getKey("ownKey", Manager.storePassword), bb);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new ByteArrayInputStream(bb), "UTF-8"));
                    String line;
                    List<String> list = new ArrayList<String>();
                    // The first plaintext line is a token that is only logged. Each later line up
                    // to one equal to "END" is a file name, so "tok\na.zip\nb.zip\nEND" yields
                    // {"a.zip", "b.zip"}.
                    String userName = reader.readLine();
                    logger.debug("List token: {}", userName);
                    while (!(line = reader.readLine()).equals("END")) {
                        logger.debug("File: {}", line);
                        list.add(line);
                    }
                    String[] strings = new String[list.size()];
                    list.toArray(strings);
                    return strings;
                } catch (GeneralSecurityException e) {
                    logger.error("Authentication", e);
                    throw new DownloadSecurityException("Authentication error: " + e.getMessage());
                }
            } finally {
                Manager.showStatus(oldStatus);
            }
        }

        @Override
        public void uploadKey(String alias, byte[] content) {
            logger.info("keyUpload->trying with url: " + this.url);
            if (this.backupUrl == null) {
                sendKey(content, this.url);
            } else try {
                sendKey(content, this.url);
            } catch (Exception ex) {
                logger.error("keyUpload", ex);
                logger.info("keyUpload->trying with url: " + this.backupUrl);
                sendKey(content, this.backupUrl);
            }
        }

        @SneakyThrows
        private void sendKey(byte[] content, String server) {
            URLConnection urlConnection;
            configureProxy();
            // Uses the KeyUpload command with the same receiver id; the key bytes are sent
            // Base64-encoded as the whole request body.
            URL u = new URL(new URL(server), "viper?Command=KeyUpload&ReceiverID=" + receiverId);
            logger.debug("KeyUpload: '{}'", u);
            urlConnection = openConnection(u);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // write base 64
            urlConnection.getOutputStream().write(Base64.encode(content).getBytes());
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();
            urlConnection.connect();
            checkResponse(urlConnection);
            InputStream is = urlConnection.getInputStream();
            logger.debug("KeyUpload: receiving data");
            // Reads at most two bytes for the status. If they spell "OK" the upload counts as
            // accepted; otherwise the rest of the body is appended and logged as a warning, and
            // the method still returns normally.
            byte b[] = new byte[2];
            is.read(b);
            String result = new String(b);
            if (!"OK".equals(result)) {
                b = new byte[10240];
                int count = 0;
                while ((count = is.read(b)) > 0) {
                    result += new String(b, 0, count);
                }
                logger.warn("KeyUpload response: '{}'", result);
            } else {
                logger.debug("Server response: OK");
            }
            is.close();
        }

        @Override
        public void upload(String fileName, String authentication, byte[] file) {
            // The request depends only on authentication and the chosen server, and it follows the
            // same primary-then-backup pattern as the other operations.
            logger.info("upload->trying with url: '{}'", url);
            if (this.backupUrl == null) {
                uploadTo(authentication, url);
            } else {
                try {
                    uploadTo(authentication, url);
                } catch (Exception ex) {
                    logger.error("Upload", ex);
                    logger.info("upload->trying with url: '{}'", backupUrl);
                    uploadTo(authentication, backupUrl);
                }
            }
        }

        @SneakyThrows
        private void uploadTo(String authentication, String server) {
            URLConnection urlConnection;
            configureProxy();
            logger.debug("Upload HTTP");
            URL u = new URL(new URL(server), "viper?Command=Receiver&ReceiverID=" + receiverId);
            logger.debug("Upload:Authenticate: {}:{}", authentication, u);
            urlConnection = openConnection(u);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // The body is the authentication string and a newline, then the current time in
            // milliseconds.
            urlConnection.getOutputStream().write((authentication + '\n').getBytes("UTF-8"));
            urlConnection.getOutputStream().write(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"));
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();
            urlConnection.connect();
            checkResponse(urlConnection);

            ByteArrayOutputStream bufOut = new ByteArrayOutputStream(10240);

            // Try-with-resources closes the decoding stream even if the copy fails partway.
            try (InputStream istrm = new Base64.DecodingInputStream(urlConnection.getInputStream())) {
                logger.debug("Upload:Receiving data");
                StreamUtils.copy(istrm, bufOut);
            }

            bufOut.flush();
            bufOut.close();

            try {
                logger.debug("Decrypting len: {}", bufOut.toByteArray().length);
                byte[] bb = bufOut.toByteArray();
                bb = Manager.decryptWithKey(Manager.keyStore
                        .getKey("ownKey", Manager.storePassword), bb);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new ByteArrayInputStream(bb), "UTF-8"));
                // Only the first decrypted line is used. It is appended to the query as it stands,
                // so the follow-up request carries it exactly as received.
                String secretToken = reader.readLine();
                logger.debug("SecretToken received");
                // The URL is resolved against the same server that issued the secret, so after a
                // fallback the delete also goes to the backup.
                URL deleteUrl = new URL(new URL(server),
                        "viper?Command=DownloadDelete&ReceiverID="
                                + receiverId + "&Secret=" + secretToken);
                logger.debug("Url : '{}'", deleteUrl.getPath());
                URLConnection deleteUrlConnection = openConnection(deleteUrl);
                deleteUrlConnection.setDoOutput(true);
                deleteUrlConnection.setDoInput(true);
                // open a stream which can write to urlConnection

                deleteUrlConnection.getOutputStream().write(("" + System.currentTimeMillis()).getBytes());
                deleteUrlConnection.getOutputStream().flush();
                deleteUrlConnection.getOutputStream().close();
                deleteUrlConnection.connect();

                ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
                // The delete reply is read to its end into memory without a status check, and its
                // contents are not used.
                StreamUtils.copy(deleteUrlConnection.getInputStream(), out);
                out.flush();
                out.close();
                deleteUrlConnection.getInputStream().close();
                logger.debug("Delete done");
            } catch (GeneralSecurityException e) {
                logger.error("Upload", e);
                throw new DownloadSecurityException("Error: " + e.getMessage());
            }
        }

        /**
         * Requires an HTTP or HTTPS connection, because any other URLConnection fails the cast
         * with ClassCastException. Only 200 counts as success, so other 2xx codes such as 204 also
         * raise ServerReplyException.
         */
        private static void checkResponse(URLConnection urlConnection)
                throws IOException {
            int responseCode = ((HttpURLConnection) urlConnection)
                    .getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String responseMessage = ((HttpURLConnection) urlConnection)
                        .getResponseMessage();
                ((HttpURLConnection) urlConnection).disconnect();
                throw new ServerReplyException(responseCode, responseMessage);
            }
        }

        @Override
        public void downloadZip(File toDownload) {
            logger.info("downloadZip->trying with url: '{}'", url);
            if (backupUrl == null) {
                downloadZipFrom(toDownload, url);
            } else {
                try {
                    downloadZipFrom(toDownload, url);
                } catch (Exception ex) {
                    logger.error("Downloading zip", ex);
                    logger.info("downloadZip->trying with url: '{}'", backupUrl);
                    downloadZipFrom(toDownload, backupUrl);
                }
            }
        }

        @SneakyThrows
        private void downloadZipFrom(File toDownload, String server) {
            // Only the file's name, without its directory, is sent as the first line of the
            // request.
            String fileName = toDownload.getName();
            URLConnection urlConnection;
            String oldStatus = null;
            configureProxy();
            oldStatus = Manager.getStatusText();
            logger.debug("Download:HTTP");
            URL u = new URL(new URL(server), "viper?Command=Receiver&ReceiverID=" + receiverId);
            logger.debug("Download:Authenticate: '{}'", u);
            urlConnection = openConnection(u);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // open a stream which can write to urlConnection

            urlConnection.getOutputStream().write((fileName + '\n').getBytes("UTF-8"));
            urlConnection.getOutputStream().write(("" + System.currentTimeMillis()).getBytes("UTF-8"));
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();
            urlConnection.connect();
            checkResponse(urlConnection);
            InputStream istrm = new Base64.DecodingInputStream(urlConnection.getInputStream());
            logger.debug("Download.HTTP.Auth:Receiving data");
            ByteArrayOutputStream bufOut = new ByteArrayOutputStream(10240);
            byte[] tmpBuf = new byte[10240];
            int cnt = 0;
            // The first reply is small and only carries the encrypted secret, so it is buffered
            // whole before decryption.
            while ((cnt = istrm.read(tmpBuf)) > 0) {
                bufOut.write(tmpBuf, 0, cnt);
            }
            istrm.close();
            bufOut.flush();
            bufOut.close();
            try {
                byte[] bb = bufOut.toByteArray();
                logger.debug("Decrypting len: {}", bb.length);
                bb = Manager.decryptWithKey(Manager.keyStore.getKey("ownKey", Manager.storePassword), bb);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new ByteArrayInputStream(bb), "UTF-8"));
                String secretToken = reader.readLine();
                logger.debug("SecretToken received");
                // The second request uses the Download command with the secret and returns the
                // actual zip, again Base64-decoded, whose size comes from this response's own
                // Download-Size header.
                URL downUrl = new URL(new URL(server),
                        "viper?Command=Download&ReceiverID=" + receiverId
                                + "&Secret=" + secretToken);
                logger.debug("Download:HTTP: {}", downUrl.getPath());
                URLConnection downUrlConnection = openConnection(downUrl);
                downUrlConnection.setDoOutput(true);
                downUrlConnection.setDoInput(true);
                // open a stream which can write to urlConnection
                downUrlConnection
                        .getOutputStream()
                        .write(("" + System.currentTimeMillis())
                                .getBytes());
                downUrlConnection.getOutputStream().flush();
                downUrlConnection.getOutputStream().close();
                downUrlConnection.connect();
                int size2 = 0;
                try {
                    size2 = Integer.parseInt(downUrlConnection.getHeaderField("Download-Size"));
                } catch (Exception ex) {
                    logger.error("Could not read Download-Size header value", ex);
                }
                logger.debug("Zip size: {}", size2);
                Manager.showStatus(MessageFormat.format(messageBundle.getString("Download_progress"), new Object[]{"0", String.valueOf(size2)}));
                InputStream in = new Base64.DecodingInputStream(downUrlConnection.getInputStream());
                // Creates or truncates the target file. The finally block closes both streams even
                // if a read fails, which can leave a partly written file behind.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(toDownload));
                try {
                    int total = 0;
                    while ((cnt = in.read(tmpBuf)) > 0) {
                        total += cnt;
                        Manager.showStatus(MessageFormat.format(messageBundle.getString("Download_progress"), new Object[]{String.valueOf(total), String.valueOf(size2)}));
                        out.write(tmpBuf, 0, cnt);
                    }
                    Manager.showInfo(messageBundle.getString("Download_complete"));
                    Manager.showStatus(oldStatus);
                    out.flush();
                } finally {
                    StreamUtils.closeAll(out);
                    StreamUtils.closeAll(in);
                }
                logger.debug("Download.http:received {}", toDownload.length());
            } catch (GeneralSecurityException e) {
                logger.error("Processing zip", e);
                // The status text is also restored on this security failure path before the error
                // is raised as DownloadSecurityException.
                Manager.showStatus(oldStatus);
                throw new DownloadSecurityException("Authentication error: " + e.getMessage());
            }
        }

        @Override
        public byte[] downloadCertificate(String name) {
            logger.info("downloadCertificate->trying with url: '{}'", url);
            if (backupUrl == null) return downloadCertificateFrom(name, url);
            try {
                return downloadCertificateFrom(name, url);
            } catch (Exception ex) {
                logger.error("Downloading certificate", ex);
                logger.info("downloadCertificate->trying with url: '{}'", backupUrl);
                return downloadCertificateFrom(name, backupUrl);
            }
        }

        @SneakyThrows
        private byte[] downloadCertificateFrom(String name, String server) {
            URLConnection urlConnection;
            String oldStatus = null;
            configureProxy();
            // A single request using the GetCertificate command, with ReceiverId fixed at 0 and
            // the name appended to the query unchanged.
            urlConnection = openConnection(new URL(new URL(server), "viper?Command=GetCertificate&ReceiverId=0&Name=" + name));
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.getOutputStream().write(("" + System.currentTimeMillis()).getBytes());
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();
            urlConnection.connect();
            InputStream istrm = null;
            try {
                istrm = new Base64.DecodingInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream bufOut = new ByteArrayOutputStream(10240);
                byte[] tmpBuf = new byte[10240];
                int cnt = 0, size = 0;
                try {
                    size = Integer.parseInt(urlConnection.getHeaderField("Download-Size"));
                } catch (Exception ex) {
                    logger.error("Could not read Download-Size header value", ex);
                }
                logger.debug("Certificate '{}' size {}", name, size);
                int total = 0;
                // The status is saved only after the size header has been parsed, and the inner
                // finally restores it on both success and failure.
                oldStatus = Manager.getStatusText();
                try {
                    Object[] args = new Object[]{"0", String.valueOf(size)};
                    Manager.showStatus(MessageFormat.format(messageBundle.getString("Download_progress"), args));
                    while ((cnt = istrm.read(tmpBuf)) > 0) {
                        total += cnt;
                        args[0] = String.valueOf(total);
                        Manager.showStatus(MessageFormat.format(messageBundle.getString("Download_progress"), args));
                        bufOut.write(tmpBuf, 0, cnt);
                    }
                    istrm.close();
                    bufOut.flush();
                    bufOut.close();
                    byte content[] = bufOut.toByteArray();
                    Manager.showInfo(messageBundle.getString("Download_complete"));
                    return content;
                } finally {
                    Manager.showStatus(oldStatus);
                }
            } finally {
                if (istrm != null) {
                    try {
                        istrm.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Speaks the same protocol as HttpDownloader and changes only the proxy setup and the
     * per-connection proxy credentials.
     */
    static class ProxyDownloader extends HttpDownloader {
        private final String proxyHost;
        private final int proxyPort;
        private final boolean useProxyAuth;
        private final String proxyUser;
        private final String proxyPassword;

        ProxyDownloader(String proxyHost, int proxyPort, boolean useProxyAuth, String proxyUser, String proxyPassword, String url, String backupUrl, String receiverId) {
            super(url, backupUrl, receiverId);
            this.useProxyAuth = useProxyAuth;
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.proxyUser = proxyUser;
            this.proxyPassword = proxyPassword;
        }

        @Override
        protected void configureProxy() {
            logger.info("Enabling proxy: {}:{}", proxyHost, proxyPort);
            System.setProperty("http.proxyHost", proxyHost);
            System.setProperty("http.proxyPort", "" + proxyPort);
            logger.info("Proxy enabled");
        }

        @Override
        @SneakyThrows
        protected URLConnection openConnection(URL u) {
            URLConnection connection = u.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // When proxy authentication is enabled, every connection carries Basic credentials:
            // for user "u" and password "p", the string "u:p" is encoded in the platform charset,
            // Base64-encoded, and sent after "Basic ".
            if (useProxyAuth) {
                logger.info("Proxy Auth");
                String credentials = proxyUser + ":" + proxyPassword;
                String encodedCredentials = Base64.encode(credentials.getBytes());
                connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedCredentials);
            }
            return connection;
        }
    }
}
