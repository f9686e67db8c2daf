/*
 * Runnable that pushes one updated ReciboImportacion back into the panel's recibos table model;
 * TimbrarRecibosTask hands it to SwingInvoker.runOnEdt after it stamps each receipt.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.nominas.support.ReciboImportacion;

class ActualizarReciboTask implements Runnable {
  
  final ReciboImportacion recibo;
  final TimbrarRecibosTask task;

  ActualizarReciboTask ( TimbrarRecibosTask task, ReciboImportacion recibo ) {
    this.task = task;
    this.recibo = recibo;
  }

  @Override public void run() {
    this.task.panel.getRecibosTable().getPojoModel().updatePojo ( this.recibo );
  }
}
