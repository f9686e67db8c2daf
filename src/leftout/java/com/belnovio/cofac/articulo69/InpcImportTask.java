/*
 * Background job that runs the INPC import through the owning InpcPanel's service while a
 * ProgressDialog shows an indeterminate, non-cancellable message. After the service returns the
 * number of created records, the panel is reset and a message with that number is shown on the
 * Swing event thread. The dialog is closed in the finally block whatever happens.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.panels.progress.ProgressDialog;

import java.util.Date;

import javax.swing.JOptionPane;

class InpcImportTask implements Runnable {

  final ProgressDialog progress;
  final InpcPanel owner;

  InpcImportTask(InpcPanel owner, ProgressDialog progress) {
    this.owner = owner;
    this.progress = progress;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    try {
      progress.setCancellable(false);
      progress.setIndeterminate(true);
      progress.setMessage("Descargando INPC's...");
      Date startDate = null;
      Date endDate = null;
      int created = owner.getService().importInpc(startDate, endDate);
      SwingInvoker.invokeLater(()  -> {
        owner.reset();
        JOptionPane.showMessageDialog(owner.getOwner(),
          "Se crearon " + Integer.toString(created) + " registros",
          "Mensaje", JOptionPane.INFORMATION_MESSAGE);
      });
    } finally {
      progress.close();
    }
  }
}
