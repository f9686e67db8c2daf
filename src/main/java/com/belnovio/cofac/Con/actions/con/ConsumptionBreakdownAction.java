/*
 * A drop-down entry of CfdiToClientAction that stamps the panel's selected sales with the
 * consumption breakdown, passing true to stampSales where the product entry passes false.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ConsumptionBreakdownAction extends LicensedAction {
  final TicketSalesPanel owner;

  ConsumptionBreakdownAction(final TicketSalesPanel owner) {
    super(owner.getUpdateBase().getLicense());

    this.owner = owner;
}

  @Override
  public void initialize() {
    putValue(Action.NAME, "Desglose como Consumo");
    putValue(Action.SHORT_DESCRIPTION, "Crea el CFDI desglozado como Consumo");
  }

  @Override
  protected void perform(ActionEvent e) {
    owner.stampSales(true);
  }
}
