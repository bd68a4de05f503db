/*
 * Declares the operations a client of a remote receiver offers: listing available files, uploading
 * a key or a file, and fetching a zip file or a named certificate.
 */
package com.zalrorel.download;

import java.io.File;
import java.io.IOException;

public interface Downloader {
    public String[] list() throws IOException;

    public void uploadKey(String alias, byte[] content) throws IOException;

    public void upload(String fileName, String authentication, byte[] file);

    public void downloadZip(File toDownload) throws IOException;

    public byte[] downloadCertificate(String certName) throws IOException;
}
