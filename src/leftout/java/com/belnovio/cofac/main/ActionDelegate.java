/*
 * Swing action that, whenever it is fired, asks the owning MainFrame to close its currently
 * selected tab.
 */
package com.belnovio.cofac.main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ActionDelegate extends AbstractAction {
   final MainFrame owner;

   ActionDelegate(MainFrame owner) {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent actionEvent) {
      owner.closeSelectedTab();
   }
}
