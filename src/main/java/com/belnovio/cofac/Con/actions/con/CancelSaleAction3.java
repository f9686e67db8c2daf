/*
 * Restaurant action that cancels the ticket in progress, always calling cancelarTicket with true.
 * Initialize sets only name, tooltip and icon; this class sets no enabled state and adds no
 * listeners of its own.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelSaleAction3 extends LicensedAction {

  final RestaurantSalesPanel screen;

  CancelSaleAction3(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    putValue(Action.NAME, "Cancelar");
    putValue(Action.SHORT_DESCRIPTION, "Cancelar la venta en proceso");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.cancelarTicket(true);
  }
}
