/*
 * Recomputes the action's enabled state from its own checkEnabled whenever a watched property
 * changes, ignoring the event's contents.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledStateListener2 implements PropertyChangeListener {

  final RowSelectionAction action;

  EnabledStateListener2(RowSelectionAction action) {
    this.action = action;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    this.action.setEnabled(this.action.checkEnabled());
  }
}
