/*
 * On every property change, calls editarLinea on the restaurant screen, ignoring the event's name
 * and values.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshListener implements PropertyChangeListener {

  final RestaurantSalesPanel screen;

  RefreshListener(final RestaurantSalesPanel screen) {
    this.screen = screen;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    screen.editarLinea();
  }
}
