package com.zalrorel.download;

import com.zalrorel.viperclients.common.util.ArrayHelper;
import com.zalrorel.xml.NodeFactory;
import com.zalrorel.xml.WritableXmlElement;
import com.zalrorel.xml.XmlReader;
import com.zalrorel.xml.XmlWriter;
import com.a.fileutil.FileBytes;
import com.a.fileutil.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a downloaded Zip archive.
 */
public class ZipArchive implements Closeable {

    private static Logger log = LoggerFactory.getLogger(ZipArchive.class);

    private static final String manifestName = "Manifest";

    private ZipFile zipFile;
    private boolean encrypted;
    private Map<String, byte[]> entries;
    private final File directory;
    private final byte buffer[] = new byte[10240];
    private final String baseName;
    private Properties manifest;
    private ExportType type;
    private int allowedFlags = Integer.MAX_VALUE;
    private Map<String, byte[]> signedContents;
    private final Set<String> writtenFiles = new HashSet<String>();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Constructs a ZipArchive from a file object.
     *
     * @param file
     *            the file object. It must exist and must be seekable.
     * @throws ArchiveException
     */
    public ZipArchive(File file) throws ArchiveException {
        this(file, file.getName());
    }

    /**
     * Constructs a ZipArchive from a file object.
     *
     * @param file
     *            the file object. It must exist and must be seekable.
     * @throws ArchiveException
     */
    public ZipArchive(File file, String baseName) throws ArchiveException {

        directory = file.getParentFile();
        this.baseName = baseName.substring(0, baseName.length() - 4).trim(); // remove .zip from name

        try {
            zipFile = new ZipFile(file);
            // make a map so we can do random access. We don't generate ZipEntry objects for the files, as
            // we may not need them, only a default record for them, so we just put null as the value of the map.
            Enumeration<? extends ZipEntry> zEnum = zipFile.entries();
            entries = new HashMap<String, byte[]>();
            while (zEnum.hasMoreElements()) {
                entries.put(zEnum.nextElement().getName(), null);
            }

            Properties man = new Properties();
            byte[] manifestData = readManifest();
            if (manifestData == null) {
                zipFile.close();
                throw new ArchiveException(Manager.messages.getString("Absent_or_malformed"));
            }
            man.load(new ByteArrayInputStream(manifestData));
            manifest = man;
            if ("reports".equalsIgnoreCase(manifest.getProperty("Content"))) {
                type = ExportType.REPORTS;
                allowedFlags = 0;
            } else {
                type = ExportType.DOCUMENTS;
                String flags = manifest.getProperty("AllowedList");
                if (flags != null) {
                    try {
                        allowedFlags = Integer.parseInt(flags);
                    } catch (NumberFormatException e) {
                        zipFile.close();
                        throw new ArchiveException("Error decoding allowed files list manifest property");
                    }
                }
            }
        } catch (IOException e) {
            StreamUtils.closeAll(zipFile);
            throw new ArchiveException(e);
        }
    }

    /**
     * Returns the content of an entry, caching it after the first read.
     *
     * @param name
     *            name of the entry
     * @return the content, or null if the archive has no such entry
     */
    public byte[] readEntry(String name) {
        if (!entries.containsKey(name)) {
            return null;
        }
        byte data[] = entries.get(name);

        if (data == null) {
            data = getEntryContent(name);
            entries.put(name, data);
        }

        return data;
    }

    /**
     * Reads the manifest entry, caching it after the first read.
     *
     * @return the manifest content, or null if the archive has no manifest
     */
    private byte[] readManifest() {
        if (!entries.containsKey(manifestName)) {
            return null;
        }
        byte data[] = entries.get(manifestName);

        if (data == null) {
            try {
                data = readRawEntry(manifestName);
            } catch (Exception e) {
                if (!(e instanceof GeneralSecurityException)) {
                    throw e;
                }
                // shouldn't happen! unless the manifest is encrypted, which it never should
                assert false : "Manifest is never encrypted";
            }
            entries.put(manifestName, data);
        }

        return data;
    }

    /**
     * Reads an entry straight from the zip file, decrypting it if the archive is encrypted (the manifest is never
     * decrypted).
     *
     * @param name
     *            name of the entry
     * @return the content, or null if the archive has no such entry
     */
    @SneakyThrows
    private final byte[] readRawEntry(String name) {

        if (!entries.containsKey(name)) {
            return null;
        }
        byte data[] = StreamUtils.readAllBytesWithBuffer(zipFile.getInputStream(zipFile.getEntry(name)), buffer, true);
        if (encrypted && !name.equals(manifestName)) {
            data = Manager.decryptFile(name, data);
        }
        return data;
    }

    /**
     * Returns the content of a file in the archive. It is taken from the signed contents if they hold the entry,
     * and read from the zip file otherwise.
     *
     * @param name
     *            name of the entry
     * @return the content of the entry as a byte array
     */
    public final byte[] getEntryContent(String name) {
        Map<String, byte[]> sc = loadSignedContents();
        if (sc != null && sc.containsKey(name)) {
            return sc.get(name);
        }
        return readRawEntry(name);
    }

    /**
     * Saves this archive in a "real" file.
     *
     * @param file
     *            the file to save to, it must be a file where we can write
     * @throws Exception
     */
    public void saveArchive(File file) throws Exception {
        File oldFile = new File(zipFile.getName());
        zipFile.close();
        if (oldFile.renameTo(file)) {
            try {
                zipFile = new ZipFile(file);
            } catch (Exception e) {
                file.delete();
                throw new Exception("Zip file couldn't be saved in archive");
            }
        } else {
            oldFile.delete();
            throw new Exception("Zip file couldn't be saved in archive");
        }
    }

    /**
     * Extracts the files of the archive (except the manifest) to the archive folder of the settings.
     *
     * @throws IOException
     */
    public void extractFiles() throws IOException {

        // first, make the output directory

        DownloadSettings settings = Manager.getInstance().getSettings();
        File outputDir;
        if (settings.archiveSeparateFolderPerZip) {
            outputDir = new File(settings.controllerArchivePath, baseName);
            outputDir.mkdirs();
        } else {
            outputDir = new File(settings.controllerArchivePath);
        }

        if (type == ExportType.REPORTS) {
            Enumeration<? extends ZipEntry> enumer = zipFile.entries();
            while (enumer.hasMoreElements()) {
                String name = enumer.nextElement().getName();

                // we don't include the manifest
                if (name.equals(manifestName)) {
                    continue;
                }

                File outFile = resolveInside(outputDir, name);
                FileBytes.writeBytes(readRawEntry(name), outFile);
                writtenFiles.add(outFile.getName());
            }
        } else {
            String cmsName = null;
            String cmsSuffix = "";
            // flag 8: the archive holds signed (CMS) contents
            if (hasFlag(AttachmentTypes.FLAG_CMS)) {
                cmsName = manifest.getProperty("CMS");
                if (cmsName != null) {
                    int pos = cmsName.indexOf('.');
                    if (pos > 0) {
                        cmsSuffix = cmsName.substring(pos);
                    }
                }
            }
            Map<String, byte[]> sc = loadSignedContents();
            if (sc != null) { // if it's null we're getting raw contents (not signed data)
                for (Map.Entry<String, byte[]> e : sc.entrySet()) {
                    File f = resolveInside(outputDir, e.getKey());
                    FileBytes.writeBytes(e.getValue(), f);
                    writtenFiles.add(f.getName());
                }
            }
            Enumeration<? extends ZipEntry> enumer = zipFile.entries();
            while (enumer.hasMoreElements()) {
                ZipEntry zipEntry = enumer.nextElement();
                String name = zipEntry.getName();

                // we don't include the manifest
                if (name.equals(manifestName) || writtenFiles.contains(name)) {
                    continue;
                }

                // for the CMS file, we use a different name - the same as the document,
                // but with the extension of the CMS
                File f;
                if (name.equals(cmsName)) {
                    f = resolveInside(outputDir, getResultName() + cmsSuffix);
                } else {
                    f = resolveInside(outputDir, name);
                }

                FileBytes.writeBytes(readRawEntry(name), f);
                writtenFiles.add(f.getName());
            }
        } // else

    }

    /**
     * Resolves an entry name against the output directory, making sure the result stays inside that directory.
     *
     * @param dir
     *            the output directory
     * @param name
     *            the entry name
     * @return the file for the entry
     * @throws IOException
     *             if the entry would be written outside the output directory
     */
    private static File resolveInside(File dir, String name) throws IOException {
        File f = new File(dir, name);
        File base = new File(dir, ".").getCanonicalFile();
        if (!f.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return f;
    }

    /**
     * Gets the name for the result file set - it is set according to the manifest if present, and the base name of the archive
     * file otherwise.
     *
     * @return
     */
    private String getResultName() {
        ExportType type;
        try {
            type = getType();
        } catch (Exception e1) {
            return null;
        }

        if (type == ExportType.REPORTS) {
            return baseName;
        }

        String name = manifest.getProperty("ResultName");
        if (name == null) {
            name = manifest.getProperty("OutputFile");
            if (name == null) {
                name = manifest.getProperty("OutputFile.0");
            }
        }
        if (name == null) {
            return baseName;
        }

        int pos = name.indexOf('.');
        if (pos > 0) {
            name = name.substring(0, pos);
        }

        return name;
    }

    // -------- manifest queries ---------------------------------------------

    /**
     * Gets the manifest for the archive as a Properties object
     *
     * @return the Properties object corresponding to the manifest
     */
    public Properties getManifest() {
        return manifest;
    }

    /**
     * Gets the archive type
     *
     * @return a value from {@link ExportType}
     */
    public ExportType getType() {
        return type;
    }

    /**
     * Checks whether the flag passed is set in the archive
     *
     * @param flag
     *            the flag to be checked
     * @return true if the flag is set, false otherwise
     */
    public boolean hasFlag(int flag) {
        return (allowedFlags & flag) == flag;
    }

    // --------------- signature validation stuff ----------------------------

    @SneakyThrows
    public void saveDocument(File file) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String txtFileName = getResultName() + ".txt";
        WritableXmlElement documentGroup = null;
        WritableXmlElement fileGroup = null;

        File archiveDestinationFolder = null;
        try {

            DownloadSettings settings = Manager.getInstance().getSettings();
            if (settings.archiveSeparateFolderPerZip) {
                archiveDestinationFolder = new File(settings.controllerArchivePath, baseName);
            } else {
                archiveDestinationFolder = new File(settings.controllerArchivePath);
            }

            // ============================ ARCHIVE STORAGE ============================
            fis = new FileInputStream(file);
            byte[] filebytes = new byte[(int) file.length()];
            fis.read(filebytes);
            File archiveFile = new File(archiveDestinationFolder, txtFileName);
            FileBytes.writeBytes(filebytes, archiveFile);
            writtenFiles.add(archiveFile.getName());

            if (settings.saveSignatureVerificationProtocolCopy) {
                // =================== SIGNATURE VERIFICATION PROTOCOL COPY ==================
                FileBytes.writeBytes(filebytes, new File(settings.signatureVerificationProtocolPath, txtFileName));
            }

            // flag 256: the archive comes with an idx xml file
            if (!hasFlag(AttachmentTypes.FLAG_IDX)) {
                return;
            }

        } finally {
            StreamUtils.closeAll(fis);
        }
        // ======= XML MANIPULATIONS: DOWNLOAD DATE AND TXT FILE ENTRY IN THE IDX FILE =========
        String xmlFileName = getResultName() + ".idx.xml";
        WritableXmlElement doc;
        FileInputStream xmlReadStream = null;
        try {
            try {
                File xmlFile = new File(archiveDestinationFolder, xmlFileName);
                if (xmlFile.exists() && !xmlFile.isDirectory()) {
                    xmlReadStream = new FileInputStream(new File(archiveDestinationFolder, xmlFileName));
                    doc = XmlReader.parseStream(NodeFactory.WRITABLE, xmlReadStream);
                } else {
                    log.warn("The idx xml file doesn't exist");
                    return;
                }
            } finally {
                if (xmlReadStream != null) {
                    try {
                        xmlReadStream.close();
                    } catch (Exception e) {
                    }
                }
            }

            if (doc == null) {
                throw new Exception("Couldn't read " + xmlFileName);
            }

            // Now we set the download date
            documentGroup = doc.getChildByName("Documents");
            if (documentGroup.hasChildren()) {
                WritableXmlElement firstDocument = documentGroup.getChildAt(0);
                // if there is already a date we don't overwrite it
                if (firstDocument.getAttributeValue("DownloadDate") == null) {
                    String downloadDate = dateFormat.format(new Date());
                    Iterator<WritableXmlElement> iterator = documentGroup.childIterator();
                    while (iterator.hasNext()) {
                        WritableXmlElement document = iterator.next();
                        document.setAttribute("DownloadDate", downloadDate);
                    }
                }
            } else {
                log.warn("Idx xml doesn't have Documents sons");
            }

            // Now we add the idoc file to the list of files
            fileGroup = doc.getChildByName("FileGroup");
            boolean existsFile = false;

            Iterator<WritableXmlElement> iterator = fileGroup.childIterator();
            while (iterator.hasNext()) {
                WritableXmlElement listed = iterator.next();
                if (txtFileName.equals(listed.getAttributeValue("Name"))) {
                    existsFile = true;
                    break;
                }
            }

            if (!existsFile) {
                WritableXmlElement f = new WritableXmlElement("File");
                f.setAttribute("Name", txtFileName);

                // adding the txt file to the list of files in the idx file.
                fileGroup.addChild(f);

                // Now we write the changes.
                fos = new FileOutputStream(new File(archiveDestinationFolder, xmlFileName));
                XmlWriter.writeStream(fos, doc, "UTF-8", true, true, true, true);
            }
        } finally {
            StreamUtils.closeAll(fos);
        }

        // ===============================================================================
    }

    // -------- other public stuff -------------------------------------------

    /**
     * Sets the "encrypted" flag for the archive
     *
     * @param encrypted
     *            a boolean value indicating whether archive files can be encrypted or not
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public Iterator<String> entryNames() {
        return entries.keySet().iterator();
    }

    public Enumeration<? extends ZipEntry> entries() {
        return zipFile.entries();
    }

    /**
     * Closes this archive. After it is closed, this object cannot be read from.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        zipFile.close();
    }

    public boolean deleteFolder() {
        File[] contents = directory.listFiles();
        for (int i = 0; i < contents.length; i++) {
            if (!contents[i].delete()) {
                return false;
            }
        }
        return directory.delete();
    }

    /**
     * Loads the signed contents from the CMS file (if this archive is signed). Returns null if the archive is not
     * signed.
     *
     * @return the signed contents by entry name, or null
     */
    @SneakyThrows
    private Map<String, byte[]> loadSignedContents() {
        if (signedContents == null && hasFlag(AttachmentTypes.FLAG_CMS)) {
            if (getManifest().getProperty("CMS") != null) {
                byte[] raw = readRawEntry(getManifest().getProperty("CMS"));
                CMSSignedData csd = new CMSSignedData(raw);
                CMSProcessable processable = csd.getSignedContent();

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                processable.write(os);
                os.close();

                signedContents = ArrayHelper.readZipEntries(new ByteArrayInputStream(os.toByteArray()));
            }
        }
        return signedContents;
    }

    /**
     * Gets a set of all file names that have been written when extracting files.
     *
     * @return
     */
    public Set<String> getWrittenFiles() {
        return writtenFiles;
    }
}
