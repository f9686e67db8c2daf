/*
 * Wraps a FileNameExtensionFilter for .txt files so a JFileChooser can use it as a plain
 * FileFilter.
 */
package com.belnovio.cofac.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the text files. Directories pass, so the user can browse.
 */
public class TextFileFilter extends FileFilter {

    /**
     * Only the text after the last dot counts, case-insensitively, so notes.TXT passes.
     */
    private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Archivos de texto (*.txt)", "txt");

    @Override
    public boolean accept(File f) {
        return filter.accept(f);
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }
}
