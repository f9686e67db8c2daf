/*
 * Licensed action that calls the restaurant panel's separarTicket to split products off the
 * selected sale. Its initialize only sets the name, tooltip and icon; it registers no listeners
 * and computes no enabled state.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SplitSaleAction extends LicensedAction {
  SplitSaleAction(RestaurantSalesPanel panel) {
    this.panel = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    putValue(Action.NAME,
             "Separar");
    putValue(Action.SHORT_DESCRIPTION,
             "Separar productos de la venta seleccionada");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/arrow_divide.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    panel.separarTicket();
  }
  final RestaurantSalesPanel panel;
}
