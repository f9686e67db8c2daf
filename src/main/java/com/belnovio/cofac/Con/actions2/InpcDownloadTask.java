/*
 * Background step of the INPC download. It locks the progress dialog into an indeterminate state
 * and asks the company service for the series with both date bounds null. On the Swing thread it
 * then resets the page and shows the count. hideProgress sits in finally, so the dialog is
 * dismissed whether the service call returns or throws.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.SwingInvoker;

import java.time.LocalDate;

import javax.swing.JOptionPane;

/**
 * Worker that imports every INPC published by Banxico into the empty catalogue and reports the
 * count of created records. It is meant to run off the Swing thread while the progress dialog is
 * open.
 */
class InpcDownloadTask implements Runnable {
  final ProgressDialog progressDialog;
  final InpcPage page;

  InpcDownloadTask(final InpcPage page, final ProgressDialog progressDialog) {
    this.page = page;
    this.progressDialog = progressDialog;
  }

  @Override
  public void run() {
    try {
      // Waits half a second before the first progress update.
      Thread.sleep(500);
    } catch (final InterruptedException e) {
      e.printStackTrace();
    }
    try {
      // The dialog's action button is disabled for the whole call, and nothing in this class turns
      // it back on.
      progressDialog.setActionEnabled(false);
      progressDialog.setProgressIndeterminate(true);
      progressDialog.setSubtitle("Descargando INPC's...");
      // No bounds: the whole series is created, where the year option of the page passes the
      // first and last day of one period.
      final int count = page.getCompanyService().countInpcsBetween((LocalDate) null, (LocalDate) null);
      // The page reset and the message box go through SwingInvoker, off this worker thread. An
      // exception from the service skips both and goes straight to finally.
      SwingInvoker.invoke(
          () -> {
            page.reset();
            JOptionPane.showMessageDialog(
                page.getWindow(),
                "Se crearon " + Integer.toString(count) + " registros",
                "Mensaje",
                JOptionPane.INFORMATION_MESSAGE);
          });
    } finally {
      // Runs even when the download throws, so the dialog always gets hideProgress.
      progressDialog.hideProgress();
    }
  }
}
