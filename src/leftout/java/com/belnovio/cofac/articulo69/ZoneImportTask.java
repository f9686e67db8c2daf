/*
 * Background job that passes an existing local file to the owning FoliosCfdEmitidosPanel's
 * importFile, reporting to a ProgressDialog, and queues a ZoneImportDone on the Swing thread only
 * when the import returns true.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.panels.progress.ProgressDialog;

import java.io.File;

class ZoneImportTask implements Runnable {

  final File file;
  final ProgressDialog progress;
  final FoliosCfdEmitidosPanel owner;

  ZoneImportTask(FoliosCfdEmitidosPanel owner, File file, ProgressDialog progress) {
    this.owner = owner;
    this.file = file;
    this.progress = progress;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
    }
    try {
      if (owner.importFile(file, progress)) {
        SwingInvoker.invokeLater(new ZoneImportDone(this));
      }
    } catch (Exception e) {
      // Failures are rethrown unchecked, and the finally block closes the dialog either way.
      throw new RuntimeException(e);
    } finally {
      progress.close();
    }
  }
}
