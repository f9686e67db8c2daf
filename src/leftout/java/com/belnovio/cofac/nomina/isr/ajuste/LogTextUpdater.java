/*
 * Copies the builder's current contents into the dialog's log area, replacing its text with
 * whatever has been appended by the time run executes.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

class LogTextUpdater implements Runnable {
  
  final StringBuilder output;
  final CalculoNominaDialog dialog;
  
  LogTextUpdater(final CalculoNominaDialog dialog, final StringBuilder output) {
    this.dialog = dialog;
    this.output = output;
  }

  @Override
  public void run() {
    dialog.getLogArea().setText(output.toString());
  }

}
