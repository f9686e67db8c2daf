/*
 * Counter-screen action that opens the cash drawer through openDrawer. It is built on
 * DefaultAction, so init and checkEnabled take the place of initialize and isEnabledAfterAction.
 * Enablement follows the session's active state, set once in init and refreshed on each
 * notification after registerObserver.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class OpenCashDrawerAction extends DefaultAction implements Observer {

  final CounterSalesScreen screen;

  OpenCashDrawerAction(final CounterSalesScreen screen) {
    this.screen = screen;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    screen.registerObserver(this);
    this.putValue(Action.NAME, "<html><b>Ctrl+o</b><br/>Cajón</html>");
    this.putValue(Action.SHORT_DESCRIPTION, "Abrir cajón del dinero");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/briefcase.png"));
  }

  protected void doAction(ActionEvent e) {
    screen.openDrawer();
  }

  @Override
  protected boolean checkEnabled() {
    return screen.getSession().isActive();
  }

  @Override
  public void update(Observable o, Object arg) {
    // Any notification recomputes the state; the observable and its argument are ignored.
    this.setEnabled(checkEnabled());
  }
}
