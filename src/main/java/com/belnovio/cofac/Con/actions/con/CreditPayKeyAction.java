/*
 * Counter-screen action that ends the sale as a credit sale through payCredit. Its enabled flag
 * mirrors whether the screen's session is active. Initialize sets the flag once, then registers
 * with the screen so that each notification recomputes it.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CreditPayKeyAction extends LicensedAction implements Observer {

  final CounterSalesScreen screen;

  CreditPayKeyAction(final CounterSalesScreen screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    screen.registerObserver(this);
    // The label only shows the Ctrl F5 text; this class binds no keystroke.
    putValue(Action.NAME, "Ctrl F5 - Pagar a Crédito");
    putValue(Action.SHORT_DESCRIPTION, "Terminar la venta indicando que fue a crédito");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.payCredit();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return screen.getSession().isActive();
  }

  @Override
  public void update(Observable o, Object arg) {
    // The observable and its argument are not read; any notification causes a fresh check of the
    // session.
    this.setEnabled(isEnabledAfterAction());
  }
}
