/*
 * Action that disposes of the selected fixed asset through FixedAssetPanel.registerSimpleDisposal.
 * It is enabled only for an authorized session with exactly one selected row whose status is
 * "Activo", and init hands it to a ConPropertyEnabler listening for TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class SimpleDisposalAction extends DefaultAction {
   final FixedAssetPanel owner;

   SimpleDisposalAction(FixedAssetPanel owner) {
      this.owner = owner;
   }

   protected void init() {
      this.setEnabled(this.checkEnabled());
      this.putValue("Name", "Realizar Baja Simple");
      this.owner.addListener("TABLE_ROW_SELECTION", new ConPropertyEnabler(this));
   }

   public void doAction(ActionEvent e) {
      this.owner.registerSimpleDisposal();
   }

   @Override
   protected boolean checkEnabled() {
      if (this.owner.getSessionContext().isAuthorized() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() == 1) {
         ActivoFijoDto dto = this.owner.getTable().getSelectedPojo();
         // Comparing from the literal means a null status simply gives false.
         return "Activo".equals(dto.getStatus());
      } else {
         return false;
      }
   }
}
