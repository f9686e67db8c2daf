/*
 * Selection listener for the payroll receipts table that enables or disables
 * EnviarArchivosNominaAction according to its isActionEnabled check.
 */
package com.belnovio.cofac.ingreso.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SeleccionTablaListener implements ListSelectionListener {
  
  final EnviarArchivosNominaAction action;

  SeleccionTablaListener(EnviarArchivosNominaAction action) {
    this.action = action;
  }

  @Override public void valueChanged(ListSelectionEvent e) {
    // Skips intermediate events while a selection is still being adjusted, so the check runs once
    // for each finished selection change.
    if ( !e.getValueIsAdjusting() ) {
      this.action.setEnabled(this.action.isActionEnabled());
    }
  }
}
