/*
 * Property change listener that, on any event whatever the property name, resets
 * EnviarEmpresaAction2's enabled state from its isEnabledAfterAction result.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener11 implements PropertyChangeListener {
  final EnviarEmpresaAction2 owner;

  EnabledOnChangeListener11(EnviarEmpresaAction2 owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.isEnabledAfterAction());
  }
}
