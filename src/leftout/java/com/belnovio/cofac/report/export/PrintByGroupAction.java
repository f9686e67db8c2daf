/*
 * Swing action that has its SalesReport owner print the sales report by grouping. It is enabled
 * only while the owner's selector is ready, and it checks that again whenever the owner notifies
 * its observers.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PrintByGroupAction extends DefaultAction implements Observer {

  final SalesReport owner;

  PrintByGroupAction(SalesReport owner) {
    this.owner = owner;
  }

  /**
   * Call once after construction: it sets the first enabled state, subscribes to the owner, and
   * sets the label, tooltip and printer icon.
   */
  public void init() {
    setEnabled(checkEnabled());
    owner.addObserver(this);
    putValue(Action.NAME, "Imprimir por Agrupador");
    putValue(Action.SHORT_DESCRIPTION, "Imprimir reporte de ventas por vendedor o forma de"
            + "pago");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
  }

  protected void doAction(ActionEvent event) {
    owner.printByGroup();
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getSelector().isReady();
  }

  @Override
  public void update(Observable observable, Object args) {
    setEnabled(checkEnabled());
  }

}
