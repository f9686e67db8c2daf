/*
 * Passes every property change it receives to the owning panel's onEdit, so a table double-click
 * opens the edit hook.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DoubleClickListener implements PropertyChangeListener {
  final PageableTablePanel owner;

  DoubleClickListener(PageableTablePanel owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    this.owner.onEdit();
  }
}
