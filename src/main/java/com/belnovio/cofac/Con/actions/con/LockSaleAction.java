/*
 * Restaurant action labelled Salir that calls cerrarPrecorte on the screen. It is built on
 * DefaultAction with no license argument, unlike the LicensedAction classes beside it. Init sets
 * the state from checkEnabled first, then a CajaOpenedListener on MOVIENDO_MESA keeps it current
 * as table moves start or end.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Enabled only while isMovingMesa() returns false. Performing it opens the cash
 * administration on the screen.
 */
final class LockSaleAction extends DefaultAction {

  final RestaurantSalesPanel screen;

  LockSaleAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    this.putValue(Action.NAME, "Salir");
    this.putValue(Action.SHORT_DESCRIPTION, "Proteger con Contraseña");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/lock.png"));
    this.screen.addListener("MOVIENDO_MESA", new CajaOpenedListener(this));
  }

  protected void doAction(ActionEvent e) {
    this.screen.cerrarPrecorte();
  }

  @Override
  protected boolean checkEnabled() {
    return !this.screen.isMovingMesa();
  }
}
