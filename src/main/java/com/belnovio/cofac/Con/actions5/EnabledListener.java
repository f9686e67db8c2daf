/*
 * Sets its owner action's enabled state on every property change it receives, using the owner's
 * isEnabledAfterAction answer.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledListener implements PropertyChangeListener {
  final SituationsAction owner;

  EnabledListener(SituationsAction owner) { this.owner = owner; }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.isEnabledAfterAction());
  }
}
