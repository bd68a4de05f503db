package com.zalrorel.viperclients.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ArrayHelper {

    private ArrayHelper() {}

    /**
     * Reads a zip stream into a map of entry name to entry content.
     */
    public static Map<String, byte[]> readZipEntries(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            entries.put(entry.getName(), zip.readAllBytes());
        }
        return entries;
    }

    public static <K, V> Map<K, V> copyOf(Map<K, V> map) {
        return new HashMap<K, V>(map);
    }

    /**
     * Empties every slot of the array and returns it.
     */
    public static <T> T[] prepare(T[] array) {
        Arrays.fill(array, null);
        return array;
    }
}
