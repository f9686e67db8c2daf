/*
 * Property-change listener that recomputes its CreateAllPeriodsAction's enabled state from
 * checkEnabled on every event, whatever the property name or values.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabledListener implements PropertyChangeListener {
  final CreateAllPeriodsAction owner;

  PropertyEnabledListener(CreateAllPeriodsAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    this.owner.setEnabled(this.owner.checkEnabled());
  }
}
