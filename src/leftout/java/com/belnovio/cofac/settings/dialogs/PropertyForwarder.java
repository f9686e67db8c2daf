/*
 * Reapplies the owning dialog's filter on every property change, whatever the property name or
 * values.
 */
package com.belnovio.cofac.settings.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyForwarder implements PropertyChangeListener {
  final EmpresaSelectionDialog owner;
  PropertyForwarder(EmpresaSelectionDialog owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    owner.applyFilter();
  }
}
