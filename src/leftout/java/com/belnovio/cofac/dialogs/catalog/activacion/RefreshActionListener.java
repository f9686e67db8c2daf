/*
 * Action listener that calls refresh on the owning RefreshableDialog for every action event,
 * whatever its source.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {

   final RefreshableDialog	owner;

   RefreshActionListener(RefreshableDialog owner) {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      owner.refresh();
   }

}
