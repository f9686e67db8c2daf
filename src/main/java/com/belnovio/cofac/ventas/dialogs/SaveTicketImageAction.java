/*
 * Action that, when fired, asks its TicketPreviewDialog to run savePng; init sets the two-line
 * caption, tooltip and disk icon.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveTicketImageAction extends DefaultAction {

  final TicketPreviewDialog owner;

  SaveTicketImageAction(final TicketPreviewDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(NAME, "<html>Guardar<br/>en la PC</html>");
    putValue(SHORT_DESCRIPTION, "Guardar imagen del ticket en la PC");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  @Override
  protected void doAction(final ActionEvent e) {
    // All the work happens in the owner; this action holds no state besides the owner reference.
    owner.savePng();
  }
}
