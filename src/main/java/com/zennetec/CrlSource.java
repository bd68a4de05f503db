package com.zennetec;

import com.util.pair.Pair;

/**
 * A place a CRL is downloaded from: its URL and the file name it is kept under in the CRL folder.
 */
public class CrlSource extends Pair<String, String> {

    public CrlSource(String url, String fileName) {
        super(url, fileName);
    }

    public String getUrl() {
        return first;
    }

    public String getFileName() {
        return second;
    }
}
