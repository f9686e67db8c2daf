/*
 * Refreshes the accept action's enabled state on every property change it receives, without
 * filtering by property name.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeEnabler implements PropertyChangeListener {

  PropertyChangeEnabler(AcceptAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    owner.setEnabled(owner.checkEnabled());
  }
  final AcceptAction owner;
}
