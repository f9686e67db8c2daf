/*
 * Action that, when fired, calls printDuplicate on its TicketPreviewDialog; init sets the two-line
 * caption, tooltip and a printer icon from another icon set.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class PrintReceiptAction extends DefaultAction {

  final TicketPreviewDialog owner;

  PrintReceiptAction(final TicketPreviewDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(NAME, "<html>Impresora<br/>de Tickets</html>");
    putValue(SHORT_DESCRIPTION, "Realizar impresión en una impresora de recibos");
    // The icon path differs from PrintNormalAction's, so the two printer buttons show different
    // images.
    putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/devices/printer.png"));
  }

  @Override
  protected void doAction(final ActionEvent e) {
    owner.printDuplicate();
  }
}
