/*
 * Kinds of download a DownloadRequest can carry; byName needs the exact, case-sensitive constant
 * name and throws IllegalArgumentException otherwise.
 */
package com.belnovio.aux.download.model;

public enum DownloadType {
    Metadata,
    CFDI,
    PDF,
    PDFCOCEMA,
    TXTUUIDMASIVA;

    public static DownloadType[] all() {
        return values().clone();
    }

    public static DownloadType byName(String name) {
        return DownloadType.valueOf(name);
    }
}
