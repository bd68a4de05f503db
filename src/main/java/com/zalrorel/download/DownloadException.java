/*
 * Checked IOException subtype that carries a message and the exception that caused it.
 */
package com.zalrorel.download;

import java.io.IOException;

public class DownloadException extends IOException {

    public DownloadException(String name, Throwable initcause) {
        super(name, initcause);
    }

}
