/*
 * Re-evaluates a CfdiToClientAction's enabled state through checkEnabled() whenever the panel
 * fires the TABLE_ROW_SELECTION event it is registered for.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RowSelectionListener implements PropertyChangeListener {
  final CfdiToClientAction owner;

  RowSelectionListener(final CfdiToClientAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent arg0) {
    owner.setEnabled(owner.checkEnabled());
  }
}
