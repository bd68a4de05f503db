/*
 * Wraps another Downloader so that an IOException from any of its operations is replaced by
 * whatever the ExceptionMapper returns, while results and other exceptions pass through unchanged.
 * Each method forwards its arguments to the wrapped instance exactly as given.
 */
package com.zalrorel.download;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

public class TranslatingDownloader implements Downloader {

    private final Downloader downloader;
    private final ExceptionMapper<IOException> exceptionMapper;

    public TranslatingDownloader(Downloader downloader, ExceptionMapper<IOException> exceptionMapper) {
        this.downloader = downloader;
        this.exceptionMapper = exceptionMapper;
    }

    @Override
    public byte[] downloadCertificate(String certName) throws IOException {
        try {
            return downloader.downloadCertificate(certName);
        } catch (IOException e) {
            // The mapper's return value is thrown in place of the original, so a null return would
            // make the throw itself raise NullPointerException.
            throw exceptionMapper.translate(e);
        }
    }

    @Override
    public void downloadZip(File toDownload) throws IOException {
        try {
            downloader.downloadZip(toDownload);
        } catch (IOException e) {
            throw exceptionMapper.translate(e);
        }
    }

    @Override
    public void uploadKey(String alias, byte[] content) throws IOException {
        try {
            downloader.uploadKey(alias, content);
        } catch (IOException e) {
            throw exceptionMapper.translate(e);
        }
    }

    @Override
    public String[] list() throws IOException {
        try {
            return downloader.list();
        } catch (IOException e) {
            throw exceptionMapper.translate(e);
        }
    }

    @Override
    @SneakyThrows
    public void upload(String fileName, String authentication, byte[] file) {
        // Because upload declares no IOException, the wrapped object can raise one only without
        // declaring it, so the catch takes Exception and tests its type. @SneakyThrows is what
        // lets the mapped IOException be thrown from a method with no throws clause.
        try {
            downloader.upload(fileName, authentication, file);
        } catch (Exception e) {
            // the wrapped downloader may throw an undeclared IOException
            if (e instanceof IOException) {
                throw exceptionMapper.translate((IOException) e);
            }
            // Anything that is not an IOException, such as a RuntimeException, is rethrown
            // unchanged.
            throw e;
        }
    }
}
