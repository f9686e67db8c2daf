/*
 * Action that, when fired, calls printTicket on its TicketPreviewDialog; init sets the two-line
 * caption, tooltip and printer icon.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class PrintNormalAction extends DefaultAction {

  final TicketPreviewDialog owner;

  PrintNormalAction(final TicketPreviewDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(NAME, "<html>Impresora<br/>Normal</html>");
    putValue(SHORT_DESCRIPTION, "Realizar impresión en una impresora de escritorio");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
  }

  @Override
  protected void doAction(final ActionEvent e) {
    // The desktop-printer path goes through printTicket, whereas the receipt-printer action calls
    // printDuplicate.
    owner.printTicket();
  }
}
