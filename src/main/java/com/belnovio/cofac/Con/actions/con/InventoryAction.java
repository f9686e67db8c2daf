/*
 * Counter-screen action that starts an inventory entry through addInventoryEntry. It is enabled
 * exactly while the screen's session is active: initialize sets the state once, and each later
 * notification after registerObserver recomputes it. The HTML label puts the Ctrl-i text on one
 * line and the caption on the next.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class InventoryAction extends LicensedAction implements Observer {

  final CounterSalesScreen screen;

  InventoryAction(final CounterSalesScreen screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    screen.registerObserver(this);
    putValue(Action.NAME, "<html><b>Ctrl-i</b><br/>Inventario</html>");
    putValue(Action.SHORT_DESCRIPTION, "Realizar ingreso de productos al inventario");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/system-file-manager.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.addInventoryEntry();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return screen.getSession().isActive();
  }

  @Override
  public void update(Observable o, Object arg) {
    // Arguments are ignored; the session is queried again on every notification.
    setEnabled(isEnabledAfterAction());
  }
}
