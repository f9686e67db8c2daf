/*
 * Restaurant action that moves the sale in progress to another table through moverMesa. It sets
 * only its name, tooltip and icon, and adds no enablement check or listeners.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveSaleAction extends LicensedAction {

  final RestaurantSalesPanel screen;

  MoveSaleAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    putValue(Action.NAME, "Mover");
    putValue(Action.SHORT_DESCRIPTION, "Mueve la venta en proceso de mesa");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_branch.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.moverMesa();
  }
}
