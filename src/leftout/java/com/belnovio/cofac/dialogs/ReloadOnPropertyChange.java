/*
 * Property listener that calls reload() on its SelectionDialog for every property change, whatever
 * the property name or values.
 */
package com.belnovio.cofac.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReloadOnPropertyChange implements PropertyChangeListener {

  ReloadOnPropertyChange(SelectionDialog owner) {
    this.owner = owner;
  }

  final SelectionDialog owner;

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.reload();
  }
}
