/*
 * A drop-down entry of CfdiToClientAction that stamps the panel's selected sales with a product
 * breakdown through stampSales(false). CfdiToClientAction makes that same call directly when the
 * panel has no product filter.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ProductBreakdownAction extends LicensedAction {

  final TicketSalesPanel owner;

  ProductBreakdownAction(final TicketSalesPanel owner) {
    super(owner.getUpdateBase().getLicense());

    this.owner = owner;
  }

  @Override
  public void initialize() {
    putValue(Action.NAME, "Desglose por Productos");
    putValue(Action.SHORT_DESCRIPTION, "Crea el CFDI desglozado por los productos de la venta");
  }

  @Override
  protected void perform(ActionEvent e) {
    owner.stampSales(false);
  }
}
