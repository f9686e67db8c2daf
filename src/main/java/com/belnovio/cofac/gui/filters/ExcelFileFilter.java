/*
 * Wraps a FileNameExtensionFilter for .xls files so a JFileChooser can use it as a plain
 * FileFilter.
 */
package com.belnovio.cofac.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the Excel 97-2003 workbooks. Directories pass, so the user can browse.
 */
public class ExcelFileFilter extends FileFilter {

    /**
     * The whole last extension must equal xls, ignoring case, so book.xlsx does not match.
     */
    private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Libros de Excel 97-2003 (*.xls)", "xls");

    @Override
    public boolean accept(File f) {
        return filter.accept(f);
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }
}
