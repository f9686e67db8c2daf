/*
 * Restaurant action that ends a sale through cobrarVentaAlterna while hasCajaAbierta returns true.
 * Unlike the observer-based actions, it reacts only to two named screen events, and it uses
 * lambdas for them instead of listener classes.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Finishes the sale as a credit sale. Enabled only while the open cash cut is open, re-checked on
 * the register's events.
 */
final class CreditPaymentAction extends LicensedAction {

  final RestaurantSalesPanel screen;

  CreditPaymentAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    // Sets the starting state before the listeners exist, so the button is right before either
    // event fires.
    this.setEnabled(isEnabledAfterAction());
    putValue(Action.NAME, "<html>Pagar a<br/>Crédito</html>");
    putValue(Action.SHORT_DESCRIPTION, "Terminar la venta indicando que fue a crédito");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
    // Assigning a cash register and opening its cut each cause hasCajaAbierta to be checked again;
    // the event payload itself is not read.
    screen.addListener("CAJA_ASIGNADA", event -> setEnabled(isEnabledAfterAction()));
    screen.addListener("CAJA_ABIERTA", event -> setEnabled(isEnabledAfterAction()));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.cobrarVentaAlterna();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return screen.hasCajaAbierta();
  }
}
