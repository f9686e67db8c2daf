/*
 * Re-evaluates whether the EditDestinationAccountAction should be enabled each time an observed
 * item becomes selected, ignoring deselection events.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemEnableBoxListener implements ItemListener
{
   final EditDestinationAccountAction target;

   ItemEnableBoxListener (EditDestinationAccountAction target)
   {
      this.target = target;
   }

   @Override
   public void itemStateChanged (ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED)
         target.setEnabled(target.checkEnabled());
   }
}
