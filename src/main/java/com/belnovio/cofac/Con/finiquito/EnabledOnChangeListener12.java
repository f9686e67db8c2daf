/*
 * Property change listener that, on any event whatever the property name, resets RayaAction's
 * enabled state from its checkEnabled result.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener12 implements PropertyChangeListener {
  final RayaAction owner;

  EnabledOnChangeListener12(RayaAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
