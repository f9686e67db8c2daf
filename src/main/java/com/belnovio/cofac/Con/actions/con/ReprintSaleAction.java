/*
 * Action on the restaurant sales screen that reprints a finished sale through consultarVenta. Both
 * refresh paths, the observer update and the MOVIENDO_MESA lambda, recompute the same single
 * condition.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Reprints a finished sale. Enabled while isMovingMesa() is false, and rechecked on observer
 * notifications and on MOVIENDO_MESA events, like CancelCompletedSaleAction.
 */
final class ReprintSaleAction extends LicensedAction implements Observer {

  final RestaurantSalesPanel screen;

  ReprintSaleAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    // Set before any listener is registered, so the action starts in the right state even if no
    // event ever fires.
    this.setEnabled(isEnabledAfterAction());
    screen.registerObserver(this);
    putValue(Action.NAME, "Reimprimir");
    putValue(Action.SHORT_DESCRIPTION, "Reimprimir una venta terminada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/document-print.png"));
    // The lambda ignores the event's contents and only recomputes, just as update does.
    this.screen.addListener("MOVIENDO_MESA", event -> setEnabled(isEnabledAfterAction()));
  }

  @Override
  protected void perform(ActionEvent e) {
    // Holding Ctrl during the click passes true to consultarVenta. Other modifiers are ignored.
    screen.consultarVenta((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // There is no permission or selection check: whenever no table is being moved, the action is
    // enabled.
    return !this.screen.isMovingMesa();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
