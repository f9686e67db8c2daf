/*
 * On any property change received, asks the given ValidateSelectedAction2 for checkEnabled and
 * sets that action's enabled state to the result.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ValidateSelectedEnableListener implements PropertyChangeListener {
 final ValidateSelectedAction2 action;
    
 ValidateSelectedEnableListener(ValidateSelectedAction2 action) {
  this.action = action;
 }
 @Override
 public void propertyChange(PropertyChangeEvent evt) {
  action.setEnabled(action.checkEnabled());
 }
}
