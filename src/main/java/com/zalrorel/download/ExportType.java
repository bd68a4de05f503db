/*
 * Two export kinds, reports and documents, as enum constants.
 */
package com.zalrorel.download;

public enum ExportType
{
    REPORTS, DOCUMENTS;
}
