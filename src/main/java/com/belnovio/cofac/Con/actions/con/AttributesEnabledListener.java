/*
 * Property change listener that keeps an AttributesAction2 enabled or disabled according to its
 * isEnabledAfterAction result whenever any watched property changes.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AttributesEnabledListener implements PropertyChangeListener
{
  final AttributesAction2 target;

  AttributesEnabledListener(AttributesAction2 target)
  {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    target.setEnabled(target.isEnabledAfterAction());
  }
}
