/*
 * Background job that reads the chosen file as UTF-8 lines and hands them to the catalog panel's
 * record loader, with a progress dialog showing status. The dialog is closed in every outcome:
 * success, cancellation or failure.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.ui.catalog.progress.ProgressDialog;
import com.belnovio.cofac.util.task.CancelledException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

class CatalogFileLoader implements Runnable {

    final CatalogPanel catalog;
    final ProgressDialog progress;
    final File file;

    CatalogFileLoader(CatalogPanel catalog, ProgressDialog progress, File file) {
        this.catalog = catalog;
        this.progress = progress;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            // A brief pause before work begins; an interruption only cuts the pause short.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        try {
            progress.setMessage("Leyendo contenido...");
            List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
            // The empty-file exception is itself caught below and rethrown wrapped in another
            // RuntimeException.
            if (lines.size() == 0) {
                throw new RuntimeException("El archivo seleccionado está vacío");
            }
            catalog.loadRecords(progress, lines);
        } catch (CancelledException ex) {
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            progress.close();
        }
    }

}
