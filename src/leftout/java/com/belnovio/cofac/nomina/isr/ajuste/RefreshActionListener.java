/*
 * Each action event triggers the target dialog's actualizarFechaPago, whatever the event source.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {
  
  final PtuCalculoDialog target;

  RefreshActionListener(final PtuCalculoDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent paramActionEvent) {
    target.actualizarFechaPago();
  }

}
