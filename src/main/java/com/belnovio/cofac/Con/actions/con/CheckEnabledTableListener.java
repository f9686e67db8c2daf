/*
 * Links any property change source to SendCfdiEmailAction, re-running its checkEnabled and
 * applying the result through setEnabled every time.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the target's enabled state on each property change. The event's contents are ignored.
 */
class CheckEnabledTableListener
    implements PropertyChangeListener {
  CheckEnabledTableListener(SendCfdiEmailAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.checkEnabled());
  }
  final SendCfdiEmailAction target;
}
