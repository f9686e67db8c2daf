/*
 * Property change listener that keeps a DeleteServiceOrderAction enabled or disabled according to
 * its isEnabledAfterAction result whenever any watched property changes.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToggleEnabledListener implements PropertyChangeListener
{
  final DeleteServiceOrderAction target;

  ToggleEnabledListener(DeleteServiceOrderAction target)
  {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    target.setEnabled(target.isEnabledAfterAction());
  }
}
