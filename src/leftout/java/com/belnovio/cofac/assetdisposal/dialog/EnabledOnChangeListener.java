/*
 * Property change listener that, on any change it receives, re-evaluates the owning AcceptAction's
 * checkEnabled and applies the result through setEnabled.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledOnChangeListener implements PropertyChangeListener {
  final AcceptAction owner;
  EnabledOnChangeListener(AcceptAction owner) {
    this.owner = owner;
  }
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
