/*
 * Calls initialize on the given MercanciaDialog every time the window this listener is attached to
 * is activated, so that setup runs again on each reactivation.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogActivationListener extends WindowAdapter {
  final MercanciaDialog dialog;

  DialogActivationListener(MercanciaDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void windowActivated(WindowEvent event) {
    dialog.initialize();
  }
}
