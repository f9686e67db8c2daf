/*
 * Wraps a FileNameExtensionFilter for .xml files so a JFileChooser can use it as a plain
 * FileFilter.
 */
package com.belnovio.cofac.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the CFDI files (XML). Directories pass, so the user can browse.
 */
public class CfdiFileFilter extends FileFilter {

    /**
     * Only the text after the last dot counts, case-insensitively, so a.XML passes and a.xml.bak
     * does not.
     */
    private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Archivos CFDI (*.xml)", "xml");

    @Override
    public boolean accept(File f) {
        return filter.accept(f);
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }
}
