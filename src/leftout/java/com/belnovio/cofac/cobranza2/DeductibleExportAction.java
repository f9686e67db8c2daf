/*
 * Menu action labelled "Solo Deducibles" that calls the owning PagoPolizaPanel's exportPagos with
 * true, the counterpart of AllPaymentsExportAction, which passes false.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class DeductibleExportAction extends DefaultAction {
   final PagoPolizaPanel owner;

   DeductibleExportAction(PagoPolizaPanel owner) {
      this.owner = owner;
   }

   @Override
   public void init() {
      putValue(NAME, "Solo Deducibles");
      putValue(SHORT_DESCRIPTION, "Exporta solo pagos deducibles");
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.exportPagos(true);
   }
}
