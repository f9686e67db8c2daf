/*
 * Action that emails the selected constancia through ConstanciaPanel.sendByEmail, enabled only
 * while exactly one row of the panel's table is selected.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EmailConstanciaAction extends DefaultAction {
  final ConstanciaPanel panel;

  EmailConstanciaAction(ConstanciaPanel panel) {
    this.panel = panel;
  }

  @Override
  public void init() {
    putValue(NAME, "Enviar");
    putValue(SHORT_DESCRIPTION, "Enviar Constancia por Correo Electrónico");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    setEnabled(checkEnabled());
    // Intermediate adjusting events are ignored and the state is recomputed once the selection
    // settles, so a drag from one row to three ends disabled.
    this.panel.table.getSelectionModel().addListSelectionListener(e -> {
      if (e.getValueIsAdjusting())
        return;
      setEnabled(checkEnabled());
    });
  }

  @Override
  protected void doAction(ActionEvent e) {
    panel.sendByEmail();
  }

  @Override
  protected boolean checkEnabled() {
    return this.panel.table.getSelectedRowCount() == 1;
  }
}
