/*
 * Background job behind a progress dialog. It pauses briefly, asks the company service for a
 * count, then on the Swing thread resets the panel and reports that count as the number of records
 * created. The dialog is hidden afterwards whether the work succeeds or fails.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.SwingInvoker;

import java.time.LocalDate;

import javax.swing.JOptionPane;

class ExchangeRateDownloadTask implements Runnable {
  final ProgressDialog progressDialog;
  final ExchangeRatePanel panel;

  ExchangeRateDownloadTask(final ExchangeRatePanel panel, final ProgressDialog progressDialog) {
    this.panel = panel;
    this.progressDialog = progressDialog;
  }

  @Override
  public void run() {
    try {
      // The half-second pause gives the dialog time to appear. An interrupt is only printed and
      // the work still continues.
      Thread.sleep(500);
    } catch (final InterruptedException e) {
      e.printStackTrace();
    }
    try {
      progressDialog.setActionEnabled(false);
      progressDialog.setProgressIndeterminate(true);
      progressDialog.setSubtitle("Descargando tipos de cambio...");
      // Both date bounds are passed as null, and the resulting count is the number shown in the
      // message.
      final int count = panel.getCompanyService().countFestivosBetween((LocalDate) null, (LocalDate) null);
      // The panel reset and the message dialog are handed to SwingInvoker because this method runs
      // off the Swing thread.
      SwingInvoker.invoke(
          () -> {
            panel.reset();
            JOptionPane.showMessageDialog(
                panel.getWindow(),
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
