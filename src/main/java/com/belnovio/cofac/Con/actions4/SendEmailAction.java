/*
 * Toolbar action that starts the email of the selected compliance opinion through the panel's
 * sendEmail, enabled only while exactly one row is selected.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SendEmailAction extends DefaultAction {
  final OpinionCumplimientoPanel panel;

  SendEmailAction(OpinionCumplimientoPanel panel) {
    this.panel = panel;
  }

  @Override
  public void init() {
    putValue(NAME, "Enviar");
    putValue(SHORT_DESCRIPTION, "Enviar Opinión por Correo Electrónico");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    setEnabled(checkEnabled());
    this.panel.table.getSelectionModel().addListSelectionListener(e -> {
      // Events that are still adjusting are skipped, so the state is recomputed once for each
      // settled selection.
      if (e.getValueIsAdjusting())
        return;
      setEnabled(checkEnabled());
    });
  }

  @Override
  protected void doAction(ActionEvent e) {
    panel.sendEmail();
  }

  @Override
  protected boolean checkEnabled() {
    // sendEmail works on a single selected document.
    return this.panel.table.getSelectedRowCount() == 1;
  }

}
