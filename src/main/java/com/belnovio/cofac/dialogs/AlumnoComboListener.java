/*
 * Action listener that regenerates the CURP text in the given AlumnoDialog whenever a component it
 * is registered on fires an action.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AlumnoComboListener implements ActionListener {
  final AlumnoDialog dialog;

  AlumnoComboListener(AlumnoDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.dialog.generateCurp();
  }
}
