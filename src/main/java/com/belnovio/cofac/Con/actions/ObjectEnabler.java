/*
 * Property listener that recomputes LastPageAction2's enabled state on any change, whatever the
 * property or value.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ObjectEnabler implements PropertyChangeListener {

  ObjectEnabler(LastPageAction2 owner) {

    this.owner = owner;
  }

  public void propertyChange(PropertyChangeEvent evt) {

    owner.setEnabled(owner.checkEnabled());
  }

  final LastPageAction2 owner;
}
