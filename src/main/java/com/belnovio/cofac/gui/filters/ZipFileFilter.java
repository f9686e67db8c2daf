/*
 * Wraps a FileNameExtensionFilter for .zip files so a JFileChooser can use it as a plain
 * FileFilter.
 */
package com.belnovio.cofac.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the ZIP archives. Directories pass, so the user can browse.
 */
public class ZipFileFilter extends FileFilter {

    /**
     * Only the text after the last dot counts, case-insensitively, so backup.ZIP passes.
     */
    private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Archivos ZIP (*.zip)", "zip");

    @Override
    public boolean accept(File f) {
        return filter.accept(f);
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }
}
