/*
 * Restaurant action that calls asignarCliente to set the customer at the table. Initialize sets
 * only its name, tooltip and icon, with no enablement check and no listeners.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CustomerAction extends LicensedAction {

  final RestaurantSalesPanel screen;

  CustomerAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    putValue(Action.NAME, "Cliente");
    putValue(Action.SHORT_DESCRIPTION, "Cliente en la mesa");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/vcard.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.asignarCliente();
  }
}
