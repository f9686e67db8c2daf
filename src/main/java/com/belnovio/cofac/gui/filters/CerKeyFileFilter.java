/*
 * Wraps a FileNameExtensionFilter for .cer and .key files so a JFileChooser can use it as a plain
 * FileFilter.
 */
package com.belnovio.cofac.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Offers the certificate and private key files of a CSD or FIEL. Directories pass, so the user can browse.
 */
public class CerKeyFileFilter extends FileFilter {

    /**
     * The extension after the last dot is matched without regard to case, so KEY and Cer pass too.
     */
    private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Certificado y llave privada (*.cer, *.key)", "cer", "key");

    @Override
    public boolean accept(File f) {
        return filter.accept(f);
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }
}
