/*
 * Runnable that only calls the dialog's execute, so StampingTask can run its manual file selection
 * through SwingInvoker.invokeAndWait.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dialogs2.CalculoTask;

class ManualSelectionTask implements Runnable {

  final CalculoTask dialog;
  final StampingTask parent;

  ManualSelectionTask(StampingTask parent, CalculoTask dialog) {
    this.parent = parent;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    dialog.execute();
  }
}
