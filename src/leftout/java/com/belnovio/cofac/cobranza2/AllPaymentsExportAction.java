package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class AllPaymentsExportAction extends DefaultAction {
   final PagoPolizaPanel owner;

   AllPaymentsExportAction(PagoPolizaPanel owner) {
      this.owner = owner;
   }

   @Override
   public void init() {
      putValue(NAME, "Incluir Todos");
      putValue(SHORT_DESCRIPTION, "Exporta todos los pagos");
   }

   @Override
   protected void doAction(ActionEvent e) {
      // Passing false exports every payment, not only deductible ones, matching this action's
      // label.
      owner.exportPagos(false);
   }
}
