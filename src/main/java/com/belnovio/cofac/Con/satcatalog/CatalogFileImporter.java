/*
 * Runs on the worker thread that CatalogPanel.importFromFile starts. It pauses half a second,
 * reads the chosen file as UTF-8 lines, and passes them, with the catalog and the progress dialog,
 * to CofacCatalogSync.importCatalogRecords. After a successful import it queues a CacheResetTask
 * built from itself through SwingInvoker.invokeLater, and the finally block hides the progress
 * dialog whatever the outcome.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

class CatalogFileImporter implements Runnable {
  final CatalogPanel panel;
  final ProgressDialog progress;
  final File file;
  final SatCatalog importer;
  CatalogFileImporter(final CatalogPanel panel, final ProgressDialog progress, final File file,
                          final SatCatalog importer) {
    this.panel = panel;
    this.progress = progress;
    this.file = file;
    this.importer = importer;
  }

  @Override
  public void run() {
    try { Thread.sleep(500); } catch (InterruptedException e) {}
    try {
      this.progress.setSubtitle("Leyendo contenido...");
      final List<String> lines = FileUtils.readLines(this.file, StandardCharsets.UTF_8);
      // An empty file throws here; the general catch below wraps that exception again.
      if(lines.size() == 0) {
        throw new RuntimeException("El archivo seleccionado está vacío");
      }
      CofacCatalogSync.importCatalogRecords(lines, importer, this.progress);
      SwingInvoker.invokeLater(new CacheResetTask(this));
    }catch (final CofacException ex) {
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      this.progress.hideProgress();
    }
  }
}
