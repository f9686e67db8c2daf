/*
 * Property listener that recomputes its ConsultPayrollAction's enabled state from checkEnabled()
 * on any property change.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledPropertyListener implements PropertyChangeListener {
  final ConsultPayrollAction target;

  EnabledPropertyListener(ConsultPayrollAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.checkEnabled());
  }
}
