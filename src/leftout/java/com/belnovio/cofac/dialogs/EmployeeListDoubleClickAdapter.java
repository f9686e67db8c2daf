/*
 * Mouse listener that calls accept() on its EmployeeSelectorDialog when a click has a click count
 * of exactly two.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EmployeeListDoubleClickAdapter extends MouseAdapter {

  EmployeeListDoubleClickAdapter(EmployeeSelectorDialog owner) {
    super();
    this.owner = owner;
  }

  final EmployeeSelectorDialog owner;

  @Override
  public void mouseClicked(MouseEvent me) {
    if (me.getClickCount() == 2) {
      owner.accept();
    }
  }
}
