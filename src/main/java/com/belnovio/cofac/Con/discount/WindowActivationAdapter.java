/*
 * Calls focusConcepto on the owning CobroFactorajeDialog every time its window is activated.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivationAdapter extends WindowAdapter
{
   final CobroFactorajeDialog owner;

   WindowActivationAdapter (CobroFactorajeDialog owner)
   {
      this.owner = owner;
   }

   @Override
   public void windowActivated (WindowEvent e)
   {
      owner.focusConcepto();
   }
}
