/*
 * Each time the window is activated, focus moves to the concept field through the dialog's
 * focusConcepto.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogActivationListener extends WindowAdapter {

  final CobroDialog2 dialog;

  DialogActivationListener(CobroDialog2 dialog) {
    this.dialog = dialog;
  }

  @Override
  public void windowActivated(WindowEvent we) {
    dialog.focusConcepto();
  }
}
