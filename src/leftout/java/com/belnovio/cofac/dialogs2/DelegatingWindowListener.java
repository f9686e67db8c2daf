/*
 * Calls refresh on the CancelTask owner each time the watched window is activated, so the owner
 * updates whenever the user returns.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DelegatingWindowListener extends WindowAdapter {
  final CancelTask owner;

  DelegatingWindowListener(CancelTask owner) {
    this.owner = owner;
  }

  @Override
  public void windowActivated(WindowEvent e) {
    owner.refresh();
  }
}
