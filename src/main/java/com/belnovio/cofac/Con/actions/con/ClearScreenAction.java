/*
 * Action that clears the imported-sales invoice screen's sale fields by calling
 * clearSaleFields(false). The enabled state is recomputed at init, on each Observer update from
 * the screen and on "actualizar" events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Clears the sale fields. Enabled only with permission, hasCashRegister() true and a loaded
 * sale.
 */
final class ClearScreenAction
    extends DefaultAction implements Observer {
  ClearScreenAction(ImportedSalesInvoiceScreen panel) {
    this.panel = panel;
    super();
  }

  /**
   * init must run before the action is used: it sets the initial state, registers this action as
   * an observer and attaches the listener.
   */
  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME,
             "Limpiar");
    putValue(Action.SHORT_DESCRIPTION,
             "Limpiar pantalla");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/page_white.png"));
    panel.addListener("actualizar",
                      new CheckEnabledFieldListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Because of short-circuit order, getSale is consulted only after the permission and
    // cash-register checks pass.
    return panel.getSession().hasPermission() && panel.hasCashRegister() &&
        panel.getSale() != null;
  }

  protected void doAction(ActionEvent e) {
    panel.clearSaleFields(false);
  }
  final ImportedSalesInvoiceScreen panel;

  @Override
  public void update(Observable o,
                     Object arg) {
    setEnabled(checkEnabled());
  }
}
