/*
 * Window listener that routes every window-closing event, with the event itself, to the owning
 * MainFrame's confirmExit.
 */
package com.belnovio.cofac.main;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter {
   final MainFrame owner;

   WindowCloseHandler(MainFrame owner) {
      this.owner = owner;
   }

   @Override
   public void windowClosing(WindowEvent e) {
      owner.confirmExit(e);
   }
}
