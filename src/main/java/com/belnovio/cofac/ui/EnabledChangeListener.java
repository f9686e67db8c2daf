/*
 * Property listener that recomputes its PreviousPageAction's enabled state from checkEnabled on
 * every change it receives.
 */
package com.belnovio.cofac.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledChangeListener implements PropertyChangeListener {

  final PreviousPageAction owner;

  EnabledChangeListener(PreviousPageAction owner) {
    this.owner = owner;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
