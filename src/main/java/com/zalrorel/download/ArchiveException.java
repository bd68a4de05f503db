package com.zalrorel.download;

/**
 * An exception that is raised when there is any problem related to an archive.
 */
public class ArchiveException extends Exception {
    /**
     * Creates an exception with a given message
     * 
     * @param message
     *            the message of the exception
     */
    public ArchiveException(String message) {
        super(message);
    }

    /**
     * Creates an exception triggered by another exception.
     * 
     * @param proxiedException
     *            the exception that triggered this one
     */
    public ArchiveException(Throwable proxiedException) {
        super(proxiedException);
    }
}
