/*
 * Restaurant action that cancels a finished sale through cancelarVenta. In initialize the enabled
 * state is computed once before the class registers as an observer and adds a MOVIENDO_MESA
 * listener, so the button is already correct before the first notification. Both later sources
 * call the same isEnabledAfterAction check.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Cancels a finished sale. Enabled while isMovingMesa() is false, and rechecked on observer
 * notifications and on MOVIENDO_MESA events.
 */
final class CancelCompletedSaleAction extends LicensedAction implements Observer {

  final RestaurantSalesPanel screen;

  CancelCompletedSaleAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    screen.registerObserver(this);
    putValue(Action.NAME, "Cancelar");
    putValue(Action.SHORT_DESCRIPTION, "Cancelar una venta terminada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    this.screen.addListener("MOVIENDO_MESA", new EnabledUpdateListener(this));
  }

  @Override
  protected void perform(ActionEvent e) {
    // The Ctrl bit of the event modifiers becomes the flag: a click with modifiers equal to
    // CTRL_MASK passes true, a plain click with 0 passes false.
    screen.cancelarVenta((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return !this.screen.isMovingMesa();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
