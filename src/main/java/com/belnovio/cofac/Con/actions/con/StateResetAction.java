/*
 * Swing action that moves the restaurant screen's product table selection to the next row through
 * SwingHelper.selectNextRow, reading the table field directly.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.belnovio.cofac.util2.SwingHelper;

class StateResetAction extends AbstractAction {

  final RestaurantSalesPanel screen;

  StateResetAction(final RestaurantSalesPanel screen) {
    this.screen = screen;
    super();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    SwingHelper.selectNextRow(screen.productosTable);
  }
}
