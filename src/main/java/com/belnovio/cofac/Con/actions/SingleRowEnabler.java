/*
 * Property listener that recomputes the last-page action's enabled state on any change, whatever
 * the property or value.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SingleRowEnabler implements PropertyChangeListener {

  SingleRowEnabler(LastPageAction owner) {

    this.owner = owner;
  }

  public void propertyChange(PropertyChangeEvent evt) {

    owner.setEnabled(owner.checkEnabled());
  }

  final LastPageAction owner;
}
