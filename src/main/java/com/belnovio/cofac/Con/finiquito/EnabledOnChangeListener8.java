/*
 * Property change listener that, on any event whatever the property name, resets ImprimirAction's
 * enabled state from its checkEnabled result.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener8 implements PropertyChangeListener {
  final ImprimirAction owner;

  EnabledOnChangeListener8(ImprimirAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
