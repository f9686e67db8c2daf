/*
 * Recomputes a CommentAction's enabled state whenever any property change arrives, ignoring the
 * event and asking the action's own isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablementListener implements PropertyChangeListener {

  final CommentAction owner;

  ActionEnablementListener(final CommentAction owner) {
    this.owner = owner;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    owner.setEnabled(owner.isEnabledAfterAction());
  }
}
