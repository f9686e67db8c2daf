/*
 * Opens initial-balance capture on the savings-fund movements panel through addInitialBalance. Its
 * enabled state follows the panel context's editable flag and is refreshed when an Observable it
 * is registered with calls update.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Acción que sirve para capturar el saldo inicial.
 */
class SaldoInicialAction extends LicensedAction implements Observer {
  final SavingsFundMovementsPanel controller;

  SaldoInicialAction(SavingsFundMovementsPanel controller) {
    super(controller.getAppContext().getLicense());
    this.controller = controller;
  }

  @Override
  protected void initialize() {
    putValue(NAME, "Saldo Inicial");
    putValue(SHORT_DESCRIPTION, "Capturar saldo inicial");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
  }

  @Override
  public boolean isEnabledAfterAction() {
    // No selection is involved here; an editable context is the sole condition, unlike the
    // delivery-deletion action.
    return controller.getContext().isEditable();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }

  @Override
  public void perform(ActionEvent e) {
    controller.addInitialBalance();
  }
}
