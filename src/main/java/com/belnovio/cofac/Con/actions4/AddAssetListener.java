/*
 * Forwards every action event to the given ContabilidadElectronicaPanel by calling its
 * updatePolizasNumberFields, without reading the event itself.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddAssetListener implements ActionListener {
   final ContabilidadElectronicaPanel target;

   AddAssetListener(ContabilidadElectronicaPanel target) {
      this.target = target;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      this.target.updatePolizasNumberFields();
   }
}
