/*
 * Checks that the configuration dialog loses nothing. Settings are read from a properties text,
 * loaded into a DownloadDialog and built back into a new DownloadSettings, and then both objects
 * are saved and their property files compared. A last check shows that saveSettings throws
 * FileNotFoundException when the target folder does not exist, rather than creating the folder.
 */
package com.zalrorel.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalrorel.viperclients.common.io.PropertyFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadDialogTest {

    /** A value other than the default for every setting the dialog edits. */
    private static final String SETTINGS = """
            schedule.activeMode=1
            schedule.weekDays=1010100
            schedule.dedicatedDates=1,2,3,4,5,6,7,8,9,10,11,12
            schedule.exclusionDays=0,0,4,0,0,0,0,0,0,0,0,1
            schedule.runEvery=false
            schedule.runEveryMinutes=30
            schedule.runAt=true
            schedule.runAtMinutes=125
            schedule.retry=true
            schedule.retryMinutes=7
            lastPWDChange=1234567
            useProxy=true
            proxyAddr=proxy.local
            proxyPort=3128
            proxyAuth=true
            proxyUser=user
            proxyPass=pass
            connectTimeout=15000
            readTimeout=30000
            receiverId=12_34
            installationName=Branch
            language=1
            logPath=/dm/log
            outputPath=/dm/out
            outputTiffPath=/dm/tiff
            archivePath=/dm/zip
            controllerArchivePath=/dm/archive
            crlPath=/dm/crl
            cmsPath=/dm/cms
            saveCMSFiles=true
            signatureVerificationProtocolPath=/dm/protocol
            saveSignatureVerificationProtocolCopy=true
            archiveSeparateFolderPerZip=false
            gateway.1.ID=GW1
            gateway.1.isHTTP=true
            gateway.1.url=http://gw1/
            gateway.1.backupUrl=http://gw1-backup/
            gateway.1.localPath=
            gateway.1.certFolder=
            gateway.2.ID=GW2
            gateway.2.isHTTP=false
            gateway.2.url=http://
            gateway.2.localPath=/dm/in
            gateway.2.certFolder=/dm/certs
            appPDF=pdfview
            appXml=xmlview
            appTiff=tiffview
            appZip=zipview
            appEdi=ediview
            appDefault=anyview
            checkTiffSignature=false
            ocspUrl.0=http://ocsp1/
            ocspUrl.1=http://ocsp2/
            crlRetrievalUrl.0=http://crl/a.crl
            crlRetrievalFileName.0=a.crl
            tiff_printing_printTiffs=false
            sendMailToAdmin=true
            mailAddress=admin@example.org
            mailServer=mail.example.org
            dontAskPasswd=true
            saveZipFiles=false
            hookScript=/dm/hook.sh
            """;

    @Test
    void settingsSavedByTheDialogLoadBackEqual(@TempDir Path dir) throws Exception {
        // The text is written to disk first so that DownloadSettings is filled through its file
        // loader, not set up field by field.
        File input = dir.resolve("download.properties").toFile();
        try (Writer writer = new FileWriter(input)) {
            writer.write(SETTINGS);
        }
        DownloadSettings loaded = new DownloadSettings();
        loaded.loadSettings(input, false);
        // storePassword is a static field of Manager, so the value set here stays for every later
        // test in the same JVM.
        Manager.storePassword = "secret".toCharArray();

        // The dialog is never shown; loadSettings and buildSettings are called on it directly.
        DownloadDialog dialog = new DownloadDialog(null, "Configuration", true);
        try {
            dialog.loadSettings(loaded);
            DownloadSettings built = dialog.buildSettings();
            // Both objects are written by the same saveSettings, so any difference between the two
            // files comes from values the dialog changed or dropped.
            loaded.saveSettings(dir.resolve("loaded.properties").toFile());
            built.saveSettings(dir.resolve("built.properties").toFile());
        } finally {
            // Disposed in finally so the window's resources are released even when loading or
            // building throws.
            dialog.dispose();
        }
        assertEquals(PropertyFiles.load(dir.resolve("loaded.properties").toFile()),
                PropertyFiles.load(dir.resolve("built.properties").toFile()));
        // The folder "gone" does not exist under the temporary folder, so the save cannot open its
        // file.
        assertThrows(FileNotFoundException.class, () -> loaded.saveSettings(dir.resolve("gone/download.properties").toFile()));
    }
}
