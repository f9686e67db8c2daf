/*
 * Property change listener that asks its owning settlement cancel action to refresh its state on
 * every property change, whatever property fired it.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyRefreshListener implements PropertyChangeListener {
  final SettlementCancelAction owner;

  PropertyRefreshListener(SettlementCancelAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.refreshState();
  }
}
