/*
 * Counter-screen action that generates an electronic invoice for a sale through invoiceSale. It is
 * enabled only while the screen's session is active, which initialize sets once before registering
 * as an observer. After that, each notification from the screen recomputes it.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class InvoiceSaleAction extends LicensedAction implements Observer {

  final CounterSalesScreen screen;

  InvoiceSaleAction(final CounterSalesScreen screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    screen.registerObserver(this);
    putValue(Action.NAME, "F11 - Facturar Venta");
    putValue(Action.SHORT_DESCRIPTION, "Genera una factura electrónica (CFDI) de alguna venta indicada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/folder_page.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.invoiceSale();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return screen.getSession().isActive();
  }

  @Override
  public void update(Observable o, Object arg) {
    // The notification's source and argument are unused; only the session state decides.
    this.setEnabled(isEnabledAfterAction());
  }
}
