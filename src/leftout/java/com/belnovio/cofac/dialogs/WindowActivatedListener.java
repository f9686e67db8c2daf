/*
 * Calls refresh on the given Refreshable each time the window it listens to is activated, so its
 * content is updated whenever that window becomes active again.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivatedListener extends WindowAdapter {
  final Refreshable dialog;
  WindowActivatedListener(Refreshable dialogo) {
    this.dialog = dialogo;
  }

  @Override
  public void windowActivated(WindowEvent windowevent) {
    dialog.refresh();
  }
}
