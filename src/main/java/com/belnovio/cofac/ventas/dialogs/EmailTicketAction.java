/*
 * Action whose firing calls emailTicket on the owning TicketPreviewDialog; init supplies the
 * two-line HTML label, tooltip and email icon.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EmailTicketAction extends DefaultAction {

  final TicketPreviewDialog owner;

  EmailTicketAction(final TicketPreviewDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    // The br tag splits the button caption over two lines, as the other ticket preview actions do.
    putValue(NAME, "<html>Enviar por<br/>Correo</html>");
    putValue(SHORT_DESCRIPTION, "Enviar Ticket por correo electrónico");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
  }

  @Override
  protected void doAction(final ActionEvent e) {
    owner.emailTicket();
  }
}
