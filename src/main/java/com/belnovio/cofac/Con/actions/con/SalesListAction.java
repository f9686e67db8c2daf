/*
 * Counter-screen action that shows the sales made during the shift through viewSales. Its enabled
 * flag tracks whether the screen's session is active: it is set once in initialize, and every
 * screen notification after registerObserver computes it again. The HTML label shows the Ctrl-t
 * text above the caption.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SalesListAction extends LicensedAction implements Observer {

  final CounterSalesScreen screen;

  SalesListAction(final CounterSalesScreen screen) {
    this.screen = screen;
    super(screen.getUpdateBase().getLicense());
  }

  @Override
  public void initialize() {
    this.setEnabled(isEnabledAfterAction());
    screen.registerObserver(this);
    putValue(Action.NAME, "<html><b>Ctrl-t</b><br/>Ventas</html>");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar las ventas realizadas en el turno");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
  }

  @Override
  protected void perform(ActionEvent e) {
    screen.viewSales();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return screen.getSession().isActive();
  }

  @Override
  public void update(Observable o, Object arg) {
    // The notification's arguments are unused; only the session state decides.
    setEnabled(isEnabledAfterAction());
  }
}
