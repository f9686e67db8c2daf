/*
 * Re-evaluates an EditAction's enabled state whenever a list selection settles, ignoring the
 * intermediate events fired while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabler
  implements ListSelectionListener
{
  final EditAction owner;
  
  ListSelectionEnabler(EditAction owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void valueChanged(ListSelectionEvent e)
  {
    if (e.getValueIsAdjusting()) {
      return;
    }
    this.owner.setEnabled(this.owner.checkEnabled());
  }
}
