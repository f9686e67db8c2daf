/*
 * Wraps a FileNameExtensionFilter for common image extensions so a JFileChooser can use it as a
 * plain FileFilter.
 */
package com.belnovio.cofac.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the image files. Directories pass, so the user can browse.
 */
public class ImageFileFilter extends FileFilter {

    /**
     * jpg and jpeg are listed separately because the match is on the whole extension, ignoring
     * case.
     */
    private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Imágenes (*.png, *.jpg, *.jpeg, *.gif, *.bmp)", "png", "jpg", "jpeg", "gif", "bmp");

    @Override
    public boolean accept(File f) {
        return filter.accept(f);
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }
}
