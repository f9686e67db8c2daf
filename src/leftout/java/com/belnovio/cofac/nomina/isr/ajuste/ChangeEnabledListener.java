/*
 * Change listener that, on every change event, recomputes its owning toggleable action's enabled
 * state from that action's own checkEnabled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChangeEnabledListener implements ChangeListener {
  final ToggleableChangeAction owner;

  ChangeEnabledListener(ToggleableChangeAction owner) {
    this.owner = owner;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    owner.setEnabled(owner.checkEnabled());
  }
}
