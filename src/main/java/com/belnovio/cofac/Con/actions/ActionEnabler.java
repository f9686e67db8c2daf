/*
 * Property listener that recomputes the first-page action's enabled state on any change, whatever
 * the property or value.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabler implements PropertyChangeListener {

  ActionEnabler(FirstPageAction event) {

    this.owner = event;
  }

  public void propertyChange(PropertyChangeEvent evt) {

    owner.setEnabled(owner.checkEnabled());
  }

  final FirstPageAction owner;
}
