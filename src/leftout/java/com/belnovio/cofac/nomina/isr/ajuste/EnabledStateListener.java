/*
 * On each change event, asks the owner checkEnabled and applies the answer through its setEnabled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EnabledStateListener implements ChangeListener {
  
  final CajaFormatterHost owner;

  EnabledStateListener(final CajaFormatterHost owner) {
    this.owner = owner;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    owner.setEnabled(owner.checkEnabled());
  }
}
