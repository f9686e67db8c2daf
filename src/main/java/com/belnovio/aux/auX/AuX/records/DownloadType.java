package com.belnovio.aux.auX.AuX.records;

/**
 * Kind of download, each with a display label.
 */
public enum DownloadType {

    /**
     * label is the display text and differs from the constant name, e.g. Cfdi shows as "CFDI".
     */
    Cfdi("CFDI"),

    Metadata("Metadata");

    String label;

    DownloadType(String label) {
        this.label = label;
    }
}
