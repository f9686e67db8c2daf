/*
 * Property change listener that, on any event whatever the property name, resets
 * ExportarMenuAction's enabled state from its checkEnabled result.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener7 implements PropertyChangeListener {
  final ExportarMenuAction owner;

  EnabledOnChangeListener7(ExportarMenuAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
