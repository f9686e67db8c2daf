/*
 * On any property change, asks an EntriesAction whether it should be enabled and applies that
 * answer, ignoring the event's contents.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MovingEnablementListener implements PropertyChangeListener {

  final EntriesAction owner;

  MovingEnablementListener(final EntriesAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.isEnabledAfterAction());
  }
}
