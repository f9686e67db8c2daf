/*
 * Moves the selection in the owner's table one row up through SwingTableUtils.selectPreviousRow.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accounting2.SwingTableUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CommandAction extends AbstractAction {

  final CounterSales owner;

  CommandAction(final CounterSales owner) {
    this.owner = owner;
  }

  public void actionPerformed(final ActionEvent evt) {
    SwingTableUtils.selectPreviousRow(owner.table);
  }
}
