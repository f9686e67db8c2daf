/*
 * Action listener that ignores the event's details and calls updateTicketField on the owning
 * InvoiceSalesDialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeButtonListener implements ActionListener {

  final InvoiceSalesDialog owner;

  ModeButtonListener(InvoiceSalesDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.updateTicketField();
  }
}
