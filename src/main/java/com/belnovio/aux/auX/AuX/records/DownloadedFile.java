package com.belnovio.aux.auX.AuX.records;

/**
 * Simple container for a downloaded file.
 * Holds the filename and its raw byte content.
 */
public final class DownloadedFile {

    /**
     * @param name the filename of the downloaded file
     * @param content the raw byte content of the file
     */
    public DownloadedFile(String name, byte[] content) {
        // The array is kept as given, not copied, so later changes by the caller show through
        // getContent.
        this.name = name;
        this.content = content;
    }

    String name;
    byte[] content;

    /**
     * Get the filename of the downloaded file.
     * @return file name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the raw bytes of the downloaded file.
     * @return file content as byte array
     */
    public byte[] getContent() {
        return content;
    }
}
