/*
 * Property change listener that, on any event it receives, recomputes the given PartidasAction's
 * enabled state from its checkEnabled result.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PartidasEnableListener implements PropertyChangeListener {
 final PartidasAction action;
    
 PartidasEnableListener(PartidasAction action) {
  this.action = action;
 }
 @Override
 public void propertyChange(PropertyChangeEvent evt) {
  action.setEnabled(action.checkEnabled());
 }
}
