package com.zalrorel.viperclients.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ArrayHelperTest {

    @Test
    void readsEveryEntryOfTheSignedZip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.properties"));
            out.write("Tiff.1=a.tif".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("a.tif"));
            out.write(new byte[70000]);
        }

        Map<String, byte[]> entries = ArrayHelper.readZipEntries(new ByteArrayInputStream(zip.toByteArray()));

        assertEquals(2, entries.size());
        assertEquals("Tiff.1=a.tif", new String(entries.get("manifest.properties"), "UTF-8"));
        assertEquals(70000, entries.get("a.tif").length);
    }
}
