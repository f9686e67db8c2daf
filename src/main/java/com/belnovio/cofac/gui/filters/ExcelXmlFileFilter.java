/*
 * Wraps a FileNameExtensionFilter for .xlsx files so a JFileChooser can use it as a plain
 * FileFilter.
 */
package com.belnovio.cofac.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the Excel workbooks in the XML format of Excel 2007 and later. Directories pass, so the user can browse.
 */
public class ExcelXmlFileFilter extends FileFilter {

    /**
     * The last extension must equal xlsx, ignoring case, so an .xls workbook is not offered here.
     */
    private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Libros de Excel (*.xlsx)", "xlsx");

    @Override
    public boolean accept(File f) {
        return filter.accept(f);
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }
}
