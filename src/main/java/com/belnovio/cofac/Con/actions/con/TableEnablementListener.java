/*
 * Sets a PrecortesAction's enabled flag from its isEnabledAfterAction on every property change,
 * whatever the event says.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TableEnablementListener implements PropertyChangeListener {

  final PrecortesAction owner;

  TableEnablementListener(final PrecortesAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.isEnabledAfterAction());
  }
}
