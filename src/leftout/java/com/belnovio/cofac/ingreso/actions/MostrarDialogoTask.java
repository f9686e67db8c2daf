/*
 * Runnable that shows the import dialog for a stamped XML; EnviarComprobantesTask passes it to
 * SwingInvoker.runOnEdt when stamping fails.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dialogs2.ImportarXmlTimbradoDialog;

class MostrarDialogoTask implements Runnable {
  
  final ImportarXmlTimbradoDialog dialogo;
  final EnviarComprobantesTask task;

  MostrarDialogoTask ( EnviarComprobantesTask task, ImportarXmlTimbradoDialog dialogo ) {
    this.task = task;
    this.dialogo = dialogo;
  }

  @Override public void run() {
    this.dialogo.showDialog();
  }
}
