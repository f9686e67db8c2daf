/*
 * Swing action that opens the inventory movements report of its owner for entries only, passing
 * the fixed movement type "Entrada". It is enabled only while the owner's selector is ready, and
 * it checks that again on every notification from the owner.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class InventoryEntriesAction extends DefaultAction implements Observer {

  final InventoryMovementsReport owner;

  InventoryEntriesAction(InventoryMovementsReport owner) {
    this.owner = owner;
  }

  /**
   * Run once after construction; without the subscription made here the enabled state would not
   * follow later selector changes.
   */
  public void init() {
    setEnabled(checkEnabled());
    owner.addObserver(this);
    putValue(Action.NAME, "Generar Entradas");
    putValue(Action.SHORT_DESCRIPTION, "Generar reporte para entradas de inventario");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/package_add.png"));
  }

  protected void doAction(ActionEvent event) {
    owner.open(event, "Entrada");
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
