/*
 * Action shown as "Enviar" whose doAction calls the screen's refreshSale. The enabled state is
 * recomputed at init, on Observer updates from the screen and on "actualizar" events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Sends or resends the CFDI by email. Enabled only with permission, hasCashRegister() true and
 * a loaded sale.
 */
final class SendCfdiEmailAction
    extends DefaultAction implements Observer {
  SendCfdiEmailAction(ImportedSalesInvoiceScreen panel) {
    this.panel = panel;
    super();
  }

  /**
   * init must be called once: it sets the initial state and registers this action with the screen
   * so the screen's notifications reach update.
   */
  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME,
             "Enviar");
    putValue(Action.SHORT_DESCRIPTION,
             "Enviar o Reenviar el CFDI por correo");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    panel.addListener("actualizar",
                      new CheckEnabledTableListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Same rule as the other imported-sales screen actions: permission, then a cash register, then
    // a non-null sale, checked in that order.
    return panel.getSession().hasPermission() && panel.hasCashRegister() &&
        panel.getSale() != null;
  }

  protected void doAction(ActionEvent e) {
    panel.refreshSale();
  }
  final ImportedSalesInvoiceScreen panel;

  @Override
  public void update(Observable o,
                     Object arg) {
    setEnabled(checkEnabled());
  }
}
