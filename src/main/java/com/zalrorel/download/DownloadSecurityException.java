/*
 * Checked security exception for download failures that carries only a message.
 */
package com.zalrorel.download;

import java.security.GeneralSecurityException;

public class DownloadSecurityException
        extends GeneralSecurityException
{
    public DownloadSecurityException(String msg)
    {
        super(msg);
    }
}
