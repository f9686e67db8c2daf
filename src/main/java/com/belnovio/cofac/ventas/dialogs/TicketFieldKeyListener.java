/*
 * Key listener that calls updatePreviewText on the owning MesaEditDialog on every key release,
 * including keys that do not change the text.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TicketFieldKeyListener extends KeyAdapter {

  final MesaEditDialog owner;

  TicketFieldKeyListener(MesaEditDialog owner) {
    this.owner = owner;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    this.owner.updatePreviewText();
  }
}
