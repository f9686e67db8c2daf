/*
 * Counter-screen action that reprints a sale ticket through reprintSale. It is a DefaultAction,
 * enabled only while the screen's session is active. Init sets the state once and then registers
 * as an observer so that later notifications recompute it.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ReprintTicketAction3 extends DefaultAction implements Observer {

  final CounterSalesScreen screen;

  ReprintTicketAction3(final CounterSalesScreen screen) {
    this.screen = screen;
    super();
  }

  public void init() {
    this.setEnabled(checkEnabled());
    screen.registerObserver(this);
    this.putValue(Action.NAME, "F6 - Reimprimir");
    this.putValue(Action.SHORT_DESCRIPTION, "Imprimir ticket de venta");
    this.putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("org/freedesktop/tango/16x16/emblems/emblem-symbolic-link.png"));
  }

  protected void doAction(ActionEvent e) {
    // The Ctrl bit is extracted from the modifiers. For example, a Ctrl-click whose modifiers
    // include CTRL_MASK passes true, and a plain F6 press passes false.
    screen.reprintSale((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
  }

  @Override
  protected boolean checkEnabled() {
    return screen.getSession().isActive();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }

}
