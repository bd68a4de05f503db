/*
 * Pairs an entry name with the ZipArchive holding it, so the entry's bytes are read from the
 * archive only when getContent is called.
 */
package com.zalrorel.download;

class CertificateRef {
    String name;
    ZipArchive source;

    CertificateRef(ZipArchive source, String name) {
        this.name = name;
        this.source = source;
    }

    public byte[] getContent() {
        return source.getEntryContent(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
